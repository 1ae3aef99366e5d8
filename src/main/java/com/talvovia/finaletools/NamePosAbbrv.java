package com.talvovia.finaletools;

/**
 * The short name of an expression.
 */
final class NamePosAbbrv extends NamePos {

    /**
     * Making one.
     * @param fx Pointer back to our factory.
     */
    public NamePosAbbrv(final Pdk fx) {
        super(fx, Extag.OT_NAME_POS_ABBRV);
    }

}
