package com.talvovia.finaletools;

/**
 * A block of text: names the raw text that holds its text, by the raw text's
 * tag and number. The record of text block number cmper.
 */
final class TextBlock extends OtherNoInci {

	/** Number of the raw text that holds the block's text. */
	private short textID = 0;
	/**
	 * Tag of the raw text that holds the block's text: the low 16 bits of its
	 * Extag's value, the form RawText(Pdk, Version, short) takes.
	 */
	private short textTag = 0;

	/**
	 * Kept so that loadRawText and createText can build a RawText in the same document.
	 */
	private final Pdk fx;

	public TextBlock(final Pdk fx, final Version version) {
		super(fx, Extag.OT_TEXT_BLOCK, version);
		this.fx = fx;
	}

	public short getTextID() {
		return textID;
	}

	public short getTextTag() {
		return textTag;
	}

	/** The raw text of the block, loaded; null where it is missing. */
	public RawText loadRawText() {
		// Built from the stored tag, so the block loads the raw text of whatever kind it was
		// created with.
		final RawText rawText = new RawText(fx, getVersion(), textTag);
		return rawText.load(textID) ? rawText : null;
	}

	/**
	 * Creates a raw text of the given kind at a new number, and this block for
	 * it at a new cmper.
	 *
	 * @return false where either could not be created
	 */
	public boolean createText(final Extag tag, final String text, final String encoding) {
		final RawText rawText = new RawText(fx, getVersion(), tag);
		rawText.setText(text);
		rawText.setEncoding(encoding);
		// -1 asks for a new number. The raw text is created first so that the block can name it.
		if (!rawText.create((short) -1))
			return false;
		textID = rawText.getRawTextNumber();
		// Only the low 16 bits are stored, then cast to a signed short. For example, a value of
		// 0x00010002 is stored as 2.
		textTag = (short) (tag.getValue() & 0xFFFF);
		return create((short) -1);
	}
}
