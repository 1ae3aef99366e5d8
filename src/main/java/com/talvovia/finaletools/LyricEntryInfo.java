package com.talvovia.finaletools;

/** How a lyric syllable lines up with its entry; its inci is the lyric detail's. */
final class LyricEntryInfo extends EntryDetail {

	/** Alignment of the syllable on the note (1, 2 or 3). */
	private short	align	= 0;
	/** Justification of the syllable's lines (1, 2 or 3). */
	private short	justify	= 0;

	public LyricEntryInfo(Pdk fx) {
		super(fx, Extag.ED_LYRIC_ENTRY_INFO);
	}

	/**
	 * The value is stored as given, with no check against 1 to 3.
	 */
	public void setAlign(short align) {
		this.align = align;
	}

	public void setJustify(short justify) {
		this.justify = justify;
	}
}
