package com.talvovia.finaletools;

public interface ChordSuffix$Flags {
    /**
     *  The symbol is shown as a number.
     */
    static final short IS_NUMBER = (short) 0x0800;
    /**
     *  Prefix flags; only the first one set is used, in the order flat, sharp, minus, plus.
     */
    static final short PRE_FLAT = (short) 0x0080;
    static final short PRE_SHARP = (short) 0x0040;
    static final short PRE_PLUS = (short) 0x0020;
    static final short PRE_MINUS = (short) 0x0010;
}
