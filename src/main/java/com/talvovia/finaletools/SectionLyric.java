package com.talvovia.finaletools;

/**
 * This subclass of lyric handles section lyrics.
 */
final class SectionLyric extends Lyric {

	public SectionLyric(Pdk pdk, Version version) {
		// The tag ED_SECTION_LYRIC is what marks these records as section lyrics.
		super(pdk, version, Extag.ED_SECTION_LYRIC);
	}
}
