package com.talvovia.finaletools;

/**
 * A page: its size, its margins and its scaling, in EVPUs (the top and
 * right margins counted from the page's top and right edges, so negative
 * inwards), and the systems it carries. The record of page number cmper.
 */
final class PageSpec extends OtherNoInci {

  /**
   * Sizes and margins stay 0 until the record is loaded.
   */
  private short height = 0;
  private short width = 0;
  private short margTop = 0;
  private short margLeft = 0;
  private short margRight = 0;
  /** From the page's bottom edge, positive inwards. */
  private short margBottom = 0;
  /** Scaling of the page, in percent of full size. */
  private short percent = 100;
  /** The first system of the page: it carries the systems from this one to the next page's first. */
  private short firstSystem = 0;

  /** Scaling shared by all pages of the document, or 0 where they differ. */
  private static short allPercent = 0;

  public PageSpec(final Pdk fx) {
    super(fx, Extag.OT_PAGE_SPEC);
  }

  public short getHeight() {
    return this.height;
  }
  public short getWidth() {
    return this.width;
  }
  public short getMargTop() {
    return this.margTop;
  }
  public short getMargLeft() {
    return this.margLeft;
  }
  public short getMargRight() {
    return this.margRight;
  }
  public short getMargBottom() {
    return this.margBottom;
  }
  public short getFirstSystem() {
    return this.firstSystem;
  }
  public void setHeight(final short value) {
    this.height = value;
  }
  public void setWidth(final short value) {
    this.width = value;
  }
  public void setMargTop(final short value) {
    this.margTop = value;
  }
  public void setMargLeft(final short value) {
    this.margLeft = value;
  }
  public void setMargRight(final short value) {
    this.margRight = value;
  }
  public void setMargBottom(final short value) {
    this.margBottom = value;
  }
  public void setFirstSystem(final short value) {
    this.firstSystem = value;
  }

  /**
   * Finds the scaling that all pages of a document share, for
   * getAllPercent(): 0 where the pages differ in it or there is no page.
   */
  public static void computeAll(final Pdk fx) {
    final PageSpec page = new PageSpec(fx);
    short percent = 0;
    boolean any = false;
    boolean same = true;
    short cmper = 0;
    // Walks every page record, passing the last cmper found to reach the next.
    while (page.next(cmper)) {
      cmper = page.getCmper();
      // The first page's scaling is the one the others are checked against.
      if (!any) {
        percent = page.percent;
        any = true;
      }
      // Once a page differs, same stays false for the rest of the walk.
      same = same && page.percent == percent;
    }
    // With no page, percent stays 0, so the result is 0 as for pages that differ.
    allPercent = same ? percent : 0;
  }

  /** Scaling shared by all pages (see computeAll), or 0. */
  public static short getAllPercent() {
    // Static: one value for the whole program, as the last computeAll left it, and 0 before any
    // call.
    return allPercent;
  }
}
