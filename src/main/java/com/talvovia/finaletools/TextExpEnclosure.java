package com.talvovia.finaletools;

/** The enclosure of a text expression: the record of the expression's cmper. */
final class TextExpEnclosure extends OtherNoInci {

    /**
     * Filled in by the caller before create(), which stores it at the expression's cmper.
     */
    private final Enclosure enclosure = new Enclosure();

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public TextExpEnclosure(Pdk fx) {
        super(fx, Extag.OT_TEXT_EXP_ENCLOSURE);
    }

}
