/*
 * Holds four short values for a clef entry, registered with its superclass under
 * Extag.XOT_CLEF_ELEMENT, with plain accessors and a field-by-field copy.
 */
package com.talvovia.finaletools;

final class ClefElement extends Other {
  public short getClef() {
    return this.clef;
  }
  public void setClef(short clef) {
    this.clef = clef;
  }
  public short getClefEdu() {
    return this.clefEdu;
  }
  public void setClefEdu(short clefEdu) {
    this.clefEdu = clefEdu;
  }
  public short getOffset() {
    return this.offset;
  }
  public void setOffset(short offset) {
    this.offset = offset;
  }
  public short getPercent() {
    return this.percent;
  }
  public void setPercent(short percent) {
    this.percent = percent;
  }
  private short clef = 0;
  private short clefEdu = 0;
  private short percent = 0;
  private short offset = 0;
  public ClefElement(Pdk pdk) {
    super(pdk, Extag.XOT_CLEF_ELEMENT);
  }

  /**
   * Copies only these four fields from other. Nothing inherited from Other is read or changed
   * here.
   */
  public void copyFrom(ClefElement other) {
    this.clef = other.clef;
    this.clefEdu = other.clefEdu;
    this.percent = other.percent;
    this.offset = other.offset;
  }

}
