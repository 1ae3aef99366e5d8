/*
 * Alignment bits for OtherGraphicAssign: HORIZONTAL (7) masks LEFT, RIGHT and CENTER_H, VERTICAL
 * (56) masks TOP, BOTTOM and CENTER_V, and higher bits are single flags.
 */
package com.talvovia.finaletools;

interface OtherGraphicAssign$AlignFlags
{

    public static final short HORIZONTAL = 7;
    public static final short LEFT = 1;
    public static final short RIGHT = 2;
    public static final short CENTER_H = 4;
    public static final short VERTICAL = 56;
    public static final short TOP = 8;
    public static final short BOTTOM = 16;
    public static final short CENTER_V = 32;
    public static final short MARGINS = 64;
    public static final short PAPER = 128;
    public static final short FIXED_PERC = 256;
}
