/*
 * Repeat enclosure record under tag OT_REPEAT_ENCLOSURE, each instance owning its own Enclosure
 * object.
 */
package com.talvovia.finaletools;

class RepeatEnclosure extends OtherNoInci {

    private final Enclosure enclosure = new Enclosure();

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public RepeatEnclosure(Pdk fx) {
        super(fx, Extag.OT_REPEAT_ENCLOSURE);
    }

}
