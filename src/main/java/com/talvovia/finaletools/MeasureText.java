package com.talvovia.finaletools;

/**
 * A text attached to a measure of a staff: its text block and its place.
 * The records of instrument cmper1 and measure cmper2, one for each text
 * (inci).
 */
final class MeasureText extends Detail {

    /** The text block that holds the text. */
    private short block = 0;
    /** Horizontal position from the measure's start, in EVPUs. */
    private short xdisp = 0;
    /** Vertical position from the staff's top line, in EVPUs (up positive). */
    private short ydisp = 0;

    /**
     * The tag DT_MEASURE_TEXT ties this detail to its records; block, xdisp and ydisp stay 0 until
     * set.
     */
    public MeasureText(Pdk fx, Version version) {
        super(fx, Extag.DT_MEASURE_TEXT, version);
    }

    public short getBlock() {
        return block;
    }

    public short getXdisp() {
        return xdisp;
    }

    public short getYdisp() {
        return ydisp;
    }
}
