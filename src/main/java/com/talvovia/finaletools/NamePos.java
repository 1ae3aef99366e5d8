package com.talvovia.finaletools;

/**
 * The text expression data used for all expressions.
 * Some sub classes are empty; they have no additional features.
 */
abstract class NamePos extends OtherNoInci {

    /**
     * Expose the bits here for use by subclasses that know about them.
     */
    interface Flags {
        /**
         * Expand single word bit.
         */
        short EXPAND_SINGLE_WORD = Short.MIN_VALUE;
        /**
         * Where is text on expanded line.
         */
        short JUSTI_BITS =  0x000F;
        /**
         * Where is text in box.
         */
        short HALIGN_BITS = 0x00F0;
    }

    /**
     * Horizontal adjust of the text within the expression's box,
     * which is of course within the staff area.
     */
    private short horizAdjust = 0;

    /**
     * Vertical adjust of the text within the expression's box,
     * which is of course within the staff area.
     */
    private short vertAdjust = 0;

    /**
     * Various flags used for doing justification of expressions.
     */
    private short flag = 0;

    /**
     * Construct one using the familiar pattern.
     * @param fx The factory that produced this node.
     * @param ex The extag producing this node.
     */
    protected NamePos(final Pdk fx, final Extag ex) {
        super(fx, ex);
    }

    /**
     * Setter for flag bits.
     * @param msk The mask to set the bits in.
     * @param on If true, all bits set in msk are turned on.  If false, they are turned off.
     */
    private void setFlagBit(final short msk, final boolean on) {
        if (on) {
            flag |= msk;
        } else {
            flag &= ~msk;
        }
    }

    /**
     * Getter for horizontal adjust.
     */
    public short getHorizAdjust() {
        return horizAdjust;
    }
    public void setHorizAdjust(final short n) {
        horizAdjust = n;
    }

    /**
     * Getter for vertical adjust.
     */
    public short getVertAdjust() {
        return vertAdjust;
    }
    public void setVertAdjust(final short n) {
        vertAdjust = n;
    }

    /**
     * Getter for the flag bits.
     */
    public short getFlag() {
        return flag;
    }
    public void setFlag(final short n) {
        flag = n;
    }

    /**
     * Getter for expand-single-word.
     * @return The expand-single-word from Finale file.
     */
    public boolean isExpandSingleWord() {
        return (flag & Flags.EXPAND_SINGLE_WORD) != 0;
    }
    /**
     * Setter for expand-single-word.
     * @param n The new value for expand-single-word.
     */
    public void setExpandSingleWord(final boolean n) {
        setFlagBit(Flags.EXPAND_SINGLE_WORD, n);
    }

    /**
     * Getter for justi-bits.
     * @return The justi-bits from Finale file.
     */
    public short getJustiBits() {
        return (short) (flag & Flags.JUSTI_BITS);
    }
    /**
     * Setter for justi-bits.
     * @param n The new value for justi-bits.
     */
    public void setJustiBits(final short n) {
        flag &= ~Flags.JUSTI_BITS;
        flag |= (n & Flags.JUSTI_BITS);
    }

}
