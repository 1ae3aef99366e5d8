package com.talvovia.finaletools;

/** Bits of a layer's options. */
interface LayerPrefs$Flags {
  /** The layer's stems (and ties) are frozen in one direction. */
  public static final short FREEZE_STEMS = 0x0001;
  /** Frozen stems point up (else down). */
  public static final short STEMS_UP = 0x0002;
  /** Ties are frozen along with the stems. */
  public static final short TIES_FOLLOW_STEMS = 0x0004;
  /** The options apply only while other layers of the staff hold music. */
  public static final short ONLY_IF_OTHER_LAYERS = 0x0008;
  /** Only layers with visible music count as other layers. */
  public static final short IGNORE_HIDDEN_LAYERS = 0x0010;
  /** Floating rests are moved by the rest offset. */
  public static final short ADJUST_REST = 0x0020;
  /** The layer is not played back. */
  public static final short NO_PLAYBACK = 0x0040;
  /** The layer takes no part in spacing. */
  public static final short NO_SPACING = 0x0080;
}
