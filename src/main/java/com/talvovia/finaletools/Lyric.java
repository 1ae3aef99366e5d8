package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A lyric syllable on an entry: which syllable of which lyric text, and its
 * offsets. Subclasses handle the verse, chorus and section lyrics.
 */
abstract class Lyric extends EntryDetail {

	private static final String LYRIC = "lyric";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String SYLLABIC = "syllabic";
	private static final String TEXT = "text";
	private static final String EXTEND = "extend";
	private static final String SINGLE = "single";
	private static final String BEGIN = "begin";
	private static final String MIDDLE = "middle";
	private static final String END = "end";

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

	//----------------------------------------------------------------
	//	export
	//----------------------------------------------------------------

	/**
	 * Adds the lyric syllables of an entry to its note element: those of its
	 * verse, chorus and section lyrics, in that order, a lyric element each.
	 * <p>
	 * A lyric detail names its syllable by number (from 1) in its lyric text;
	 * the text is split into syllables by spaces and line breaks (between
	 * words) and hyphens (between the syllables of a word), which gives each
	 * syllable its syllabic value. The lyric's number is the number of its
	 * text and its name the kind of lyric (verse, chorus, section), as the
	 * import reads them; its height (default-y) is the lyric baseline of its
	 * number on the staff plus the syllable's own adjustment, and its
	 * relative-x the syllable's horizontal adjustment. A syllable with a word
	 * extension gets an extend element.
	 *
	 * @param xmlNote the note element to add the lyrics to
	 * @param entry the entry
	 * @param part the part (its export gives the system the entry is on)
	 * @param inst the instrument of the staff
	 * @param padding whether the entry opens a system; a syllable there that
	 *            continues a word keeps its syllabic value (middle or end),
	 *            from which readers draw the hyphen carried over the system
	 *            break, so nothing else is written for it
	 * @param metrics the layout of the measure on the staff, or null
	 * @return whether the note received any lyric
	 */
	static boolean loadAll(Pdk fx, Version version, Element xmlNote, Entry entry, PartToXml part, short inst,
			boolean padding, MeasureMetrics metrics) {
		try {
			// Before FIN_2K6 the baselines are kept under the older tags.
			boolean old = version.LT(Version.FIN_2K6);
			Lyric[] kinds = { new VerseLyric(fx, version), new ChorusLyric(fx, version),
					new SectionLyric(fx, version) };
			Extag[] texts = { Extag.TX_VERSE_LYRIC, Extag.TX_CHORUS_LYRIC, Extag.TX_SECTION_LYRIC };
			String[] names = { "verse", "chorus", "section" };
			LyricBaseline[] baselines = {
					new VerseBaseline(fx, old ? Extag.XDT_VERSE_BASELINE : Extag.XDT_VERSE_BASELINE_2006, version),
					new ChorusBaseline(fx, old ? Extag.XDT_CHORUS_BASELINE : Extag.XDT_CHORUS_BASELINE_2006, version),
					new SectionBaseline(fx, old ? Extag.XDT_SECTION_BASELINE : Extag.XDT_SECTION_BASELINE_2006,
							version) };
			short system = part.getParent().getSystemNumber();
			Document doc = xmlNote.getOwnerDocument();
			boolean any = false;
			// kinds, texts, names and baselines are parallel arrays indexed by kk.
			for (int kk = 0; kk < kinds.length; kk++) {
				Lyric lyric = kinds[kk];
				for (short inci = 0; lyric.load(entry.getEntnum(), inci); inci++) {
					RawText rawText = new RawText(fx, version, texts[kk]);
					if (!rawText.load(lyric.rawTextNum)) {
						continue;
					}
					List syllables = syllables(rawText.toString());
					// A syllable number outside the text's syllables writes no lyric, without
					// error.
					if (lyric.syll < 1 || lyric.syll > syllables.size()) {
						continue;
					}
					String[] syllable = (String[]) syllables.get(lyric.syll - 1);
					Element xmlLyric = doc.createElement(LYRIC);
					xmlLyric.setAttribute(NUMBER, Short.toString(lyric.rawTextNum));
					xmlLyric.setAttribute(NAME, names[kk]);
					// The baseline is that of this text number on this system and staff. A total
					// of 0 writes no default-y.
					int y = lyric.lineadd + baselines[kk].getTotalOffset(lyric.rawTextNum, system, inst);
					if (y != 0) {
						DomTools.addDefaultY(xmlLyric, Position.adjustDefaultY(y, metrics, false));
					}
					DomTools.addRelativeX(xmlLyric, lyric.posadd, 1);
					// syllabic must come before text in a MusicXML lyric, and extend after them.
					xmlLyric.appendChild(DomTools.createTextElement(doc, SYLLABIC, syllable[1]));
					xmlLyric.appendChild(DomTools.createTextElement(doc, TEXT, syllable[0]));
					if (lyric.wext != 0) {
						xmlLyric.appendChild(doc.createElement(EXTEND));
					}
					xmlNote.appendChild(xmlLyric);
					any = true;
				}
			}
			return any;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Lyric.loadAll");
		}
	}

	/**
	 * The syllables of a lyric text, in order: of each, its text and its
	 * MusicXML syllabic value. Whitespace ends a word (a hard space does not:
	 * it joins elided syllables); a hyphen ends a syllable that the next one
	 * continues. A hyphen with no syllable before it is text, but not one
	 * that follows a hyphen.
	 */
	static List syllables(String text) {
		List syllables = new ArrayList();
		StringBuffer syllable = new StringBuffer();
		boolean continued = false;
		// One step past the end reads a space, so the last syllable is flushed like any other.
		for (int ii = 0; ii <= text.length(); ii++) {
			char c = ii < text.length() ? text.charAt(ii) : ' ';
			// A hyphen counts only after some text. A leading hyphen is kept as text: "-la" is one
			// syllable.
			boolean hyphen = c == '-' && syllable.length() > 0;
			if (hyphen || Character.isWhitespace(c)) {
				if (syllable.length() > 0) {
					// "la-la la" gives la (begin), la (end), la (single).
					String syllabic = continued ? (hyphen ? MIDDLE : END) : (hyphen ? BEGIN : SINGLE);
					syllables.add(new String[] { syllable.toString(), syllabic });
					syllable.setLength(0);
					// continued changes only when a syllable is flushed. A hyphen before a space
					// still joins words: "lo- ve" gives begin, then end.
					continued = hyphen;
				}
				continue;
			}
			// A hyphen right after a syllable-ending hyphen is dropped: "a--b" gives "a" (begin)
			// and "b" (end).
			if (c == '-' && continued) {
				continue;
			}
			syllable.append(c);
		}
		return syllables;
	}
}
