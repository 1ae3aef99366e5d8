package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * One of the document's default fonts (music, text, chords, endings, ...):
 * its font, size and effects. The prefs record of its number. A font set by
 * name only (setFontName) has font number -1 until it is in the document.
 */
final class DefaultFontPrefs extends Prefs {

  /** The font's number in the document (its FontInfo cmper), -1 where it is known by name only. */
  private short font = 0;
  /** Size in points. */
  private short size = 0;
  /** Effects, see Efx. */
  private short efx = 0;

  /** The font's name where it is set by name; not part of the record. */
  private transient String fontName = "";

  private final Pdk fx;

  public DefaultFontPrefs(final Pdk fx, final Version version) {
    super(fx, Extag.PF_DEFAULT_FONT_PREFS, version);
    this.fx = fx;
  }

  /** Loads the default font of this number; its font then comes by number. */
  boolean load(final short number) {
    // After a load, a name set before is dropped, so the font comes from the loaded number.
    final boolean loaded = super.load(number);
    if (loaded)
      this.fontName = "";
    return loaded;
  }

  public short getFont() {
    return this.font;
  }
  /** Sets the font by number; its name then comes from the document. */
  public void setFont(final short value) {
    this.font = value;
    // The name is cleared so that getFontName() does not go on giving the old name.
    this.fontName = "";
  }
  public short getSize() {
    return this.size;
  }
  public void setSize(final short value) {
    this.size = value;
  }
  public short getEfx() {
    return this.efx;
  }
  public void setEfx(final short value) {
    this.efx = value;
  }

  /** The font's name: the name it was set by, else the document's name of its number. */
  public String getFontName() {
    // A name set by hand wins; a name-only font with an empty name gives the empty name, and the
    // number -1 is never looked up.
    if (this.fontName.length() > 0 || this.font < 0)
      return this.fontName;
    return this.fx.fontNumToName(this.font);
  }
  /** Sets the font by name, for a font that may not be in the document yet. */
  public void setFontName(final String name) {
    this.fontName = name;
    // -1 marks the font as known by name only.
    this.font = -1;
  }

  public void copyFrom(final DefaultFontPrefs other) {
    this.font = other.font;
    this.size = other.size;
    this.efx = other.efx;
    // The name is copied too, so a name-only font stays name-only in the copy.
    this.fontName = other.fontName;
  }

  /** Whether another default font has the same font, size and effects. */
  public boolean fontMatches(final DefaultFontPrefs other) {
    if (other == null || this.size != other.size || this.efx != other.efx)
      return false;
    // Numbers are compared only where both are known; otherwise names are, so a name-only font
    // matches a numbered font whose document name is the same.
    if (this.font >= 0 && other.font >= 0)
      return this.font == other.font;
    return getFontName().equals(other.getFontName());
  }

  /**
   * The caret commands that set this font, size and effects at the start of
   * a text; the font's own command is left out where the document does not
   * hold the font.
   */
  public String carets() {
    final StringBuffer caretStr = new StringBuffer();
    short number = this.font;
    // A name-only font is looked up by name; where that gives no number, or FontInfo does not
    // load, the font command is left out while size and effects are still written.
    if (number < 0 && this.fontName.length() > 0)
      number = FontInfo.fontNameToNum(this.fx, this.fontName);
    final FontInfo fontInfo = new FontInfo(this.fx, getVersion());
    if (number >= 0 && fontInfo.load(number))
      caretStr.append(fontInfo.carets());
    // The commands come in this order: font, size, effects.
    caretStr.append(SizeFont.sizeCarets(this.size));
    caretStr.append(Efx.carets(this.efx, getVersion()));
    return caretStr.toString();
  }

  /**
   * Adds to a MusicXML element the font attributes in which another font
   * differs from this one (font-family, font-size, font-style, font-weight).
   * The size is scaled by the page and system scaling (the scale the callers
   * give) through DomTools.addFontSize().
   */
  public void addFontAttributes(final Element xml, final double scale,
      final DefaultFontPrefs other) {
    final String name = other.getFontName();
    // An empty name in the other font writes no font-family.
    if (name.length() > 0 && !name.equals(getFontName()))
      xml.setAttribute("font-family", name);
    // A size is written only where it differs and is positive.
    if (other.size != this.size && other.size > 0)
      DomTools.addFontSize(xml, other.size, other.efx, true);
    final boolean italic = (other.efx & Efx.ITALIC) != 0;
    // The style is written only where the italic bit differs, and "normal" where the other font
    // drops italic; the weight below works the same way.
    if (italic != ((this.efx & Efx.ITALIC) != 0))
      xml.setAttribute("font-style", italic ? "italic" : "normal");
    final boolean bold = (other.efx & Efx.BOLD) != 0;
    if (bold != ((this.efx & Efx.BOLD) != 0))
      xml.setAttribute("font-weight", bold ? "bold" : "normal");
  }
}
