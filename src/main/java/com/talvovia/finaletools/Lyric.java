package com.talvovia.finaletools;

/**
 * A lyric syllable on an entry: which syllable of which lyric text, and its
 * offsets. Subclasses handle the verse, chorus and section lyrics.
 */
abstract class Lyric extends EntryDetail {

	/** The lyric text (its raw text number). */
	private short	rawTextNum	= 0;
	/** The syllable of the text (1-based). */
	private short	syll		= 0;
	private short	posadd		= 0;
	private short	lineadd		= 0;
	/** Length of the word extension line. */
	private short	wext		= 0;

	protected Lyric(Pdk fx, Version version, Extag finetype) {
		super(fx, finetype, version);
	}

	public void setRawTextNum(short rawTextNum) {
		this.rawTextNum = rawTextNum;
	}

	public void setSyll(short syll) {
		this.syll = syll;
	}

	public void setPosadd(short posadd) {
		this.posadd = posadd;
	}

	public void setLineadd(short lineadd) {
		this.lineadd = lineadd;
	}

	public void setWext(short wext) {
		this.wext = wext;
	}
}
