package com.talvovia.finaletools;

// Font flags.
interface FontInfo$Flags {
	short CHARSETVAL_MASK = (short)0x0FFF;	// Low 12 bits: the charset value.
	short CHARSETBANK_MASK = (short)0xF000;	// High 4 bits: the charset bank.
	short CHARSETBANK_MAC = (short)0x1000;	// Bank for Mac.
	short CHARSETBANK_WIN = (short)0x2000;	// Bank for Windows.
}
