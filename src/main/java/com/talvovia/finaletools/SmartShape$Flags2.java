/*
 * Two-bit direction field of the 16-bit second flag word, with its three in-place values.
 */
package com.talvovia.finaletools;

interface SmartShape$Flags2
{
    // @formatter:off
    public static final short
      DIR_BITS = 0x3000,
          DIR_OVER = 0x2000,
          DIR_UNDER = 0x1000,
          DIR_AUTO = 0x0000;
    // @formatter:on
}
