package com.talvovia.finaletools;

/**
 * What an expression does on playback; its value and auxdata1 give the amount.
 */
interface Expression$PlaybackType {
  /**
   * createPlayback writes no attribute for this type, so it returns null.
   */
  public static final short NONE = 0;
  /** Sets the tempo: value beats a minute, of auxdata1 EDUs each (0: a quarter). */
  public static final short TEMPO = 1;
  /** Sets MIDI controller auxdata1 to value. */
  public static final short MIDI_CONTROLLER = 2;
  /** Sets the key velocity to value. */
  public static final short KEY_VELOCITY = 3;
}
