/*
 * Display bits for OtherGraphicAssign: TYPE (15) masks ONE, ALL, ODD and EVEN, and HIDDEN lies
 * outside that mask.
 */
package com.talvovia.finaletools;

interface OtherGraphicAssign$DisplayFlags
{

    public static final short TYPE = 15;
    public static final short ONE = 1;
    public static final short ALL = 2;
    public static final short ODD = 4;
    public static final short EVEN = 8;
    public static final short HIDDEN = 16;
}
