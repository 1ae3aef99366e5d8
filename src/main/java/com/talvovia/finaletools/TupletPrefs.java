package com.talvovia.finaletools;

/**
 * The document's tuplet options: how a new tuplet's number and bracket are
 * drawn and where it sits. The prefs record of number 0.
 */
final class TupletPrefs extends Prefs {

  /** Number style of a new tuplet (as Tuplet's numStyle). */
  private short numStyle = 0;
  /** Placement style (as Tuplet's posStyle). */
  private short posStyle = 0;
  /** Bracket style (as Tuplet's brackStyle). */
  private short brackStyle = 0;
  /** Vertical offset, in EVPUs. */
  private short tupOffY = 0;
  /** Hook lengths of the bracket, in EVPUs. */
  private short leftHookLen = 0;
  private short rightHookLen = 0;
  /** Flag word (as Tuplet's flag). */
  private short flag = 0;

  /**
   * Tuplet.setFromPrefs copies all of these values into each new tuplet.
   */
  public TupletPrefs(final Pdk fx, final Version version) {
    super(fx, Extag.PF_TUPLET_PREFS, version);
  }

  public short getNumStyle() {
    return this.numStyle;
  }
  public short getPosStyle() {
    return this.posStyle;
  }
  public short getBrackStyle() {
    return this.brackStyle;
  }
  /**
   * In EVPUs, like Tuplet's tupOffY, which takes this value as it stands.
   */
  public short getTupOffY() {
    return this.tupOffY;
  }
  public short getLeftHookLen() {
    return this.leftHookLen;
  }
  public short getRightHookLen() {
    return this.rightHookLen;
  }
  /**
   * Copied whole into Tuplet's flag, so its bits carry Tuplet's bit meanings.
   */
  public short getFlag() {
    return this.flag;
  }
}
