package com.talvovia.finaletools;

public interface ChordSuffix$Flags {
    /**
     *  The symbol is shown as a number.
     */
    static final short IS_NUMBER = 0x0800;
    /**
     *  Prefix flags; only the first one set is used, in the order flat, sharp, minus, plus.
     */
    static final short PRE_FLAT = 0x0080;
    static final short PRE_SHARP = 0x0040;
    static final short PRE_PLUS = 0x0020;
    static final short PRE_MINUS = 0x0010;
}
