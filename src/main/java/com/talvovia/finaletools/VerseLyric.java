package com.talvovia.finaletools;

/**
 * This subclass of lyric handles verse lyrics.
 */
final class VerseLyric extends Lyric {

	/**
	 * Fixes the tag to ED_VERSE_LYRIC. Lyric takes the tag after the version.
	 */
	public VerseLyric(Pdk pdk, Version version) {
		super(pdk, version, Extag.ED_VERSE_LYRIC);
	}
}
