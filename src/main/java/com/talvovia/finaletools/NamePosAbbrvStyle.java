package com.talvovia.finaletools;

/**
 * Finale style for short name of expression.
 */
final class NamePosAbbrvStyle extends NamePos {

    /**
     * Making one.
     * @param fx Pointer back to our factory.
     */
    public NamePosAbbrvStyle(final Pdk fx) {
        super(fx, Extag.OT_NAME_POS_ABBRV_STYLE);
    }

}
