/*
 * Bit masks and values for the 32-bit smart shape flag word: single-bit switches, a preset-shape
 * bit, and three two-bit fields, each with a *_BITS mask and the in-place values it can hold;
 * YBREAK_INVALID (-1) lies outside its field.
 */
package com.talvovia.finaletools;

public interface SmartShape$Flags
{
    // @formatter:off
    public static final int
    RESERVED = 0x80000000,
    ENTRY_BASED = 0x40000000,
    ROTATE = 0x20000000,
    LYRIC_BASED = 0x10000000,
    PRESET_SHAPE = 0x8000,
    MAKE_HORZ = 0x400,
    PUSH_END_START = 0x200,
    MAKE_VERT = 0x100,
    ENGRAVER_SLUR_BITS = 0x30,
            ENGRAVER_SLUR_AUTO = 0x00,
            ENGRAVER_SLUR_OFF = 0x10,
            ENGRAVER_SLUR_ON = 0x20,
    SLUR_AVOID_ACCI_BITS = 0x0C,
            SLUR_AVOID_ACCI_AUTO = 0x00,
            SLUR_AVOID_ACCI_OFF = 0x04,
            SLUR_AVOID_ACCI_ON = 0x08,
    YBREAK_TYPE_BITS = 0x03,
            YBREAK_INVALID = -1,
            YBREAK_SAME = 0x00,
            YBREAK_OPPOSITE = 0x01,
            YBREAK_SSYS_PROP = 0x02,
            YBREAK_LENGTH_PROP = 0x03;
    // @formatter:on
}
