package com.talvovia.finaletools;

/**
 * The long name of an expression.
 */
final class NamePosFull extends NamePos {

    /**
     * Making one.
     * @param fx Pointer back to our factory.
     */
    public NamePosFull(final Pdk fx) {
        super(fx, Extag.OT_NAME_POS_FULL);
    }

}
