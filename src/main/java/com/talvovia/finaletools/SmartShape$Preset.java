package com.talvovia.finaletools;

/**
 * Preset smart shape types.
 */
interface SmartShape$Preset
{
    // @formatter:off
    public final static short
        INVALID = -1, 
        SLUR_DOWN = 0, SLUR_UP = 1, DECRESC = 2, CRESC = 3, OCTAVE_DOWN = 4,
        OCTAVE_UP = 5, DASH_LINE_UP = 6, DASH_LINE_DOWN = 7, DASH_SLUR_DOWN = 8,
        DASH_SLUR_UP = 9, DASH_LINE = 10, SOLID_LINE = 11, SOLID_LINE_DOWN = 12,
        SOLID_LINE_UP = 13, TRILL = 14, SLUR_AUTO = 15, DASH_SLUR_AUTO = 16,
        TRILL_EXT = 17, SOLID_LINE_DOWN2 = 18,
        SOLID_LINE_UP2 = 19,
        TWO_OCTAVE_DOWN = 20,
        TWO_OCTAVE_UP = 21,
        DASH_LINE_DOWN2 = 22,
        DASH_LINE_UP2 = 23,
        GLISSANDO = 25, TAB_SLIDE = 26,
        BEND_HAT = 27,
        BEND_CURVE = 28,
        SMART_LINE = 29,
        SOLID_LINE_UP_LEFT = 30,
        SOLID_LINE_DOWN_LEFT = 31,
        DASH_LINE_UP_LEFT = 32,
        DASH_LINE_DOWN_LEFT = 33,
        SOLID_LINE_UP_DOWN = 34,
        SOLID_LINE_DOWN_UP = 35,
        DASH_LINE_UP_DOWN = 36,
        DASH_LINE_DOWN_UP = 37,
        HYPHEN = 38,
        WORD_EXT = 39
        ;
    // @formatter:on
}
