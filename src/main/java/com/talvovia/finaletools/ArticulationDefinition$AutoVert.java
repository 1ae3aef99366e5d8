package com.talvovia.finaletools;

/** Where an articulation is placed vertically against its entry. */
interface ArticulationDefinition$AutoVert {
  /** By its offsets only. */
  public static final short MANUAL = 0;
  /** On the notehead side, opposite the stem. */
  public static final short NOTE_SIDE = 1;
  /** On the stem side. */
  public static final short STEM_SIDE = 2;
  /** Always above the entry. */
  public static final short ABOVE = 3;
  /** Always below the entry. */
  public static final short BELOW = 4;
}
