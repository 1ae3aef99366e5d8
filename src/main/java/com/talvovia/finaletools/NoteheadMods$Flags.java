/*
 * Bit masks tested and set in the flag word of NoteheadMods.
 */
package com.talvovia.finaletools;

interface NoteheadMods$Flags
{

    public static final short VERTICAL_POS = 2;
    public static final short CUSTOM_FONT = 1;
}
