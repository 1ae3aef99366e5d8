package com.talvovia.finaletools;

/**
 * A text placed on a page (a title, a credit ...): its text block and its
 * place. The record of its page (cmper) at an inci.
 */
final class PageText extends Other {

  /** The text block that holds the text. */
  private short block = 0;
  /** Offset from the alignment point, in EVPUs (up positive). */
  private short xdisp = 0;
  private short ydisp = 0;
  /** Horizontal and vertical alignment on the page, see PageText$Align. */
  private short hPos = PageText$Align.LEFT;
  private short vPos = PageText$Align.TOP;
  /** Alignment of the lines of the text, see PageText$Align (LEFT, CENTER, RIGHT). */
  private short justify = PageText$Align.LEFT;
  /** The pages the text is shown on. */
  private short startPage = 0;
  private short endPage = 0;

  private final Pdk fx;

  public PageText(final Pdk fx, final Version version) {
    super(fx, Extag.OT_PAGE_TEXT, version);
    this.fx = fx;
  }

  public short getBlock() {
    return this.block;
  }
  public short getXdisp() {
    return this.xdisp;
  }
  public short getYdisp() {
    return this.ydisp;
  }
  public short getHPos() {
    return this.hPos;
  }
  public short getVPos() {
    return this.vPos;
  }
  public short getJustify() {
    return this.justify;
  }
  public short getStartPage() {
    return this.startPage;
  }
  public short getEndPage() {
    return this.endPage;
  }

  /**
   * Creates a text block for a MusicXML credit's text and a page text that
   * shows it on its page.
   *
   * @param defaultX where the text lies, in tenths from the page's left edge
   * @param defaultY where the text lies, in tenths from the page's bottom edge
   * @param justify  the lines' alignment (left, center, right)
   * @param halign   the text's alignment about its place (left, center, right;
   *                 empty: as justify)
   * @param valign   the text's vertical alignment about its place (top, middle,
   *                 bottom, baseline)
   * @return false where the text or the page text could not be created
   */
  public boolean addCredit(final String text, final String encoding, final double defaultX,
      final double defaultY, final String justify, final String halign, final String valign,
      final short page) {
    final TextBlock textBlock = new TextBlock(this.fx, getVersion());
    // Fails before any field is set, so a false return leaves this record as it was.
    if (!textBlock.createText(Extag.TX_TEXT_BLOCK, text, encoding))
      return false;
    this.block = textBlock.getCmper();
    this.justify = horizontal(justify);
    // An empty halign aligns the text about its place as its lines are justified.
    short h = halign.length() > 0 ? horizontal(halign) : this.justify;
    // Any valign but top or middle, baseline and empty included, becomes BOTTOM.
    short v = PageText$Align.BOTTOM;
    if (valign.equals("top"))
      v = PageText$Align.TOP;
    else if (valign.equals("middle"))
      v = PageText$Align.MIDDLE;
    // the place is aligned to the page's edges or middle; where the page's size
    // is unknown, to its bottom left corner
    double width = 0;
    double height = 0;
    final PageSpec pageSpec = new PageSpec(this.fx);
    // A page number of 0 or less takes the size of page 1.
    if (pageSpec.load(page > 0 ? page : (short)1)) {
      width = pageSpec.getWidth();
      height = pageSpec.getHeight();
    }
    else {
      // With no page size, the place is kept from the bottom-left corner, so the stored offset is
      // the whole place.
      h = PageText$Align.LEFT;
      v = PageText$Align.BOTTOM;
    }
    this.hPos = h;
    this.vPos = v;
    // The reverse of how PageItems places a page text: e.g. a place of 1500 EVPUs on a page 2400
    // wide with CENTER stores 1500 - 1200 = 300. The rounded value is cast to short and wraps
    // outside its range.
    this.xdisp = (short)Math.round(defaultX * Position.getEvpuFactor() - width * h / 2.0);
    // TOP takes off the whole height: a place 2900 high on a page 3000 high gives -100.
    this.ydisp = (short)Math.round(defaultY * Position.getEvpuFactor()
        - height * (PageText$Align.BOTTOM - v) / 2.0);
    // The text shows on its own page only.
    this.startPage = page;
    this.endPage = page;
    return create(page, (short)-1);
  }

  /** A MusicXML horizontal alignment as a PageText$Align value. */
  static short horizontal(final String align) {
    // Any value but center or right, empty included, is LEFT.
    if (align.equals("center"))
      return PageText$Align.CENTER;
    if (align.equals("right"))
      return PageText$Align.RIGHT;
    return PageText$Align.LEFT;
  }
}
