/*
 * Bit masks tested and set individually in ClefDef's flag field.
 */
package com.talvovia.finaletools;

interface ClefDef$Flags {
  public static final short IS_SHAPE = 1;
  public static final short USE_OWN_FONT = 2;
}
