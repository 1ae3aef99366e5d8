package com.talvovia.finaletools;

/**
 * This subclass of lyric handles chorus lyrics.
 */
final class ChorusLyric extends Lyric {

	public ChorusLyric(Pdk pdk, Version version) {
		super(pdk, version, Extag.ED_CHORUS_LYRIC);
	}

	/**
	 * Static method telling whether any chorus lyric text exists.
	 */
	public static boolean any(Pdk pdk, Version version) {
        return new RawText(pdk, version, Extag.TX_CHORUS_LYRIC).any();
	}
}
