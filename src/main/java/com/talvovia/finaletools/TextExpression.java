package com.talvovia.finaletools;

/**
 * A text expression definition: its text, font, alignment, enclosure and what
 * it does on playback. The record of expression number cmper.
 * <p>
 * From 2004 the text is held by a text block (OT_TEXT_BLOCK textIDKey) that
 * names its raw text, and its font is set by caret commands in the text;
 * before, it is the expression raw text (TX_TEXT_EXPRESSION) number textIDKey,
 * in the font of the expression's sizeFont and efx.
 */
final class TextExpression extends Expression {

	/** The text block (from 2004) or raw text (before) holding the text. */
	private short textIDKey = 0;
	/** Packed size and font; see SizeFont. */
	private short sizeFont = 0;
	/** Font effects; see Efx. */
	private short efx = 0;
	/** Horizontal alignment on a measure: 0 left, 1 center, 2 right (as PageText$Align). */
	private short measExprAlign = 0;
	/** Horizontal alignment on a note: 0 left, 1 center, 2 right (as PageText$Align). */
	private short noteExprAlign = 0;
	/** See TextExpression$Flags. */
	private short flag = 0;

	private final Pdk fx;

	/**
	 * The text and its encoding, for an expression not yet created; kept out
	 * of the record, which names the text's block or raw text instead.
	 */
	private final StringBuilder newText = new StringBuilder();
	/**
	 * Filled in by addDirection. getEncoding returns it only while no raw text loads.
	 */
	private final StringBuilder newEncoding = new StringBuilder();

	public TextExpression(final Pdk fx, final Version version) {
		super(fx, Extag.OT_TEXT_EXPRESSION, version);
		this.fx = fx;
	}

	private void setFlagBit(final short bit, final boolean value) {
		if (value) {
			this.flag |= bit;
		} else {
			// Clears only the given bit; the other bits of flag stay as they are.
			this.flag &= ~bit;
		}
	}

	public short getTextIDKey() {
		return textIDKey;
	}

	public void setSizeFont(final short value) {
		this.sizeFont = value;
	}

	public short getFont() {
		return SizeFont.getFont(sizeFont);
	}

	public short getSize() {
		return SizeFont.getSize(sizeFont);
	}

	public short getEfx() {
		return efx;
	}

	public void setEfx(final short value) {
		this.efx = value;
	}

	public short getMeasExprAlign() {
		return measExprAlign;
	}

	public short getNoteExprAlign() {
		return noteExprAlign;
	}

	public boolean isNewEnclosure() {
		return (flag & TextExpression$Flags.NEW_ENCLOSURE) != 0;
	}

	/** The raw text holding the expression's text, loaded; null where there is none. */
	private RawText loadRawText() {
		// From 2004, textIDKey is a text block's cmper, and that block is loaded first to find the
		// raw text. Before 2004 it is the raw text's own number.
		if (getVersion().GE(Version.FIN_2K4)) {
			final TextBlock block = new TextBlock(fx, getVersion());
			return block.load(textIDKey) ? block.loadRawText() : null;
		}
		final RawText rawText = new RawText(fx, getVersion(), Extag.TX_TEXT_EXPRESSION);
		return rawText.load(textIDKey) ? rawText : null;
	}

	/** The expression's text, with its caret commands; for a new expression, the text set. */
	public String getText() {
		final RawText rawText = loadRawText();
		// Once a raw text loads, its text is returned in place of the text set.
		return rawText != null ? rawText.getText() : newText.toString();
	}

	/** The encoding of the expression's text; for a new expression, the encoding given. */
	public String getEncoding() {
		final RawText rawText = loadRawText();
		return rawText != null ? rawText.getEncoding() : newEncoding.toString();
	}

	/** Sets the text of a new expression, which {@link #addDirection} stores. */
	public void setText(final String text) {
		newText.setLength(0);
		newText.append(text);
	}

	/**
	 * Creates this expression as a new definition at a new cmper, with the text
	 * set, stored in the given encoding.
	 *
	 * @param encoding  the encoding of the text
	 * @param sound     the playback to give the expression, or null for none
	 * @param enclosure the MusicXML enclosure shape (rectangle, square, oval,
	 *                  circle, triangle, diamond, pentagon ... octagon); others
	 *                  and none give no enclosure
	 * @param justify   the MusicXML justification (left, center, right)
	 * @param width     the enclosure's line width, in EFIXes
	 * @return false where the text or the expression could not be created
	 */
	public boolean addDirection(final String encoding, final InputSound sound,
			final String enclosure, final String justify, final short width) {
		// Kept so that getEncoding answers where the raw text cannot be loaded.
		newEncoding.setLength(0);
		newEncoding.append(encoding);
		if (getVersion().GE(Version.FIN_2K4)) {
			final TextBlock block = new TextBlock(fx, getVersion());
			if (!block.createText(Extag.TX_TEXT_EXPRESSION, newText.toString(), encoding))
				return false;
			// From 2004 the record names the block, not the raw text.
			textIDKey = block.getCmper();
		} else {
			final RawText rawText = new RawText(fx, getVersion(), Extag.TX_TEXT_EXPRESSION);
			rawText.setText(newText.toString());
			rawText.setEncoding(encoding);
			if (!rawText.create((short) -1))
				return false;
			textIDKey = rawText.getRawTextNumber();
		}
		// One alignment is used for both the measure and the note placement.
		final short align = PageText.horizontal(justify);
		measExprAlign = align;
		noteExprAlign = align;
		// enclosure must not be null, as equals is called on it; pass "none" for no enclosure.
		final boolean equalAspect = enclosure.equals("square") || enclosure.equals("circle");
		short sides = 0;
		// These are fallback side counts. The loop below replaces them wherever the name is in
		// XML_SHAPES; a shape at index 2 gives 3 sides.
		if (enclosure.equals("square"))
			sides = 1;
		else if (enclosure.equals("circle"))
			sides = 2;
		for (int i = 0; i < Enclosure.XML_SHAPES.length; i++)
			if (enclosure.equals(Enclosure.XML_SHAPES[i]))
				sides = (short) (i + 1);
		// Set before create() so that the stored record already says an enclosure follows.
		setFlagBit(TextExpression$Flags.NEW_ENCLOSURE, sides > 0);
		// The playback is applied before create() so that it is stored with the expression.
		if (sound != null)
			sound.applyTo(this);
		// The expression needs its cmper first, because the enclosure is created at that same
		// cmper.
		if (!create((short) -1))
			return false;
		if (sides > 0) {
			final TextExpEnclosure textEnc = new TextExpEnclosure(fx);
			final Enclosure enc = textEnc.getEnclosure();
			enc.setSides(sides);
			enc.setEqualAspect(equalAspect);
			enc.setLineWidth(width);
			// The result is the enclosure's; the expression stays created if this fails.
			return textEnc.create(getCmper());
		}
		return true;
	}
}
