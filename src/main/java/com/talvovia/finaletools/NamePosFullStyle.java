package com.talvovia.finaletools;

/**
 * Finale style for long name of expression.
 */
final class NamePosFullStyle extends NamePos {

    /**
     * Making one.
     * @param fx Pointer back to our factory.
     */
    public NamePosFullStyle(final Pdk fx) {
        super(fx, Extag.OT_NAME_POS_FULL_STYLE);
    }

}
