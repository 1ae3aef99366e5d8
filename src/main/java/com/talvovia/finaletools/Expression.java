package com.talvovia.finaletools;

import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for the expression definitions (text and shape): their playback
 * (as a MusicXML sound) and their placement against the note they are
 * attached to.
 */
abstract class Expression extends OtherNoInci {

	/** MIDI controllers that have a MusicXML sound attribute. */
	private static final short CONTROLLER_PAN = 10;
	private static final short CONTROLLER_DAMPER_PEDAL = 64;
	private static final short CONTROLLER_SOSTENUTO_PEDAL = 66;
	private static final short CONTROLLER_SOFT_PEDAL = 67;

	/** The key velocity MusicXML's dynamics attribute counts 100 percent for (forte). */
	private static final double FORTE_VELOCITY = 90.0;

	/** What the expression does on playback; see Expression$PlaybackType. */
	private short playbackType = Expression$PlaybackType.NONE;

	/** The playback value, inserted for the value caret command. */
	private short value = 0;
	/** The playback controller, inserted for the control caret command. */
	private short auxdata1 = 0;
	/** Horizontal offset from the note, in EVPUs. */
	private short defaultNoteX = 0;
	/** Vertical offset from the note where no metrics are used, in EVPUs. */
	private short defaultNoteY = 0;
	/** Vertical adjustment where aligned to a baseline. */
	private short noteYadjustBaseline = 0;
	/** Vertical adjustment where aligned to the entry. */
	private short noteYadjustEntry = 0;
	/**
	 * Vertical alignment to the note: 0 staff reference line, 1 above-staff
	 * baseline, 2 below-staff baseline, 3 top note, 4 bottom note, 5 above
	 * entry, 6 below entry, 7 above staff or entry, 8 below staff or entry.
	 */
	private short vertNoteAlign = 0;

	protected Expression(Pdk fx, Extag tag, Version version) {
		super(fx, tag, version);
	}

	public short getPlaybackType() {
		return playbackType;
	}

	public void setPlaybackType(short playbackType) {
		this.playbackType = playbackType;
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = value;
	}

	public short getAuxdata1() {
		return auxdata1;
	}

	public void setAuxdata1(short auxdata1) {
		this.auxdata1 = auxdata1;
	}

	public short getDefaultNoteX() {
		return defaultNoteX;
	}

	public short getDefaultNoteY() {
		return defaultNoteY;
	}

	public short getNoteYadjustBaseline() {
		return noteYadjustBaseline;
	}

	public short getNoteYadjustEntry() {
		return noteYadjustEntry;
	}

	public short getVertNoteAlign() {
		return vertNoteAlign;
	}

	/**
	 * The MusicXML sound element for the expression's playback: tempo,
	 * dynamics, the pedals and pan.
	 *
	 * @param doc      the document to make the element in
	 * @param version1 true to write MusicXML 1.0, whose pedal attributes are only
	 *                 yes or no (later versions take a pedal depth in percent)
	 * @return the sound element, or null where the playback has none
	 */
	public Element createPlayback(final Document doc, final boolean version1) {
		final Element sound = doc.createElement("sound");
		final short value = getValue();
		switch (playbackType) {
		case Expression$PlaybackType.TEMPO:
			// An auxdata1 of 0 or less means a quarter-note beat.
			final int beat = getAuxdata1() > 0 ? getAuxdata1() : Duration$Type.QUARTER;
			// The cast makes the division floating point. Tempo is counted in quarters: a value of
			// 60 with a beat of 1.5 quarters gives "90".
			sound.setAttribute("tempo", number((double) value * beat / Duration$Type.QUARTER));
			break;
		case Expression$PlaybackType.KEY_VELOCITY:
			// A value of 90 gives "100", 45 gives "50", and 127 gives "141.11".
			sound.setAttribute("dynamics", number(value * 100.0 / FORTE_VELOCITY));
			break;
		case Expression$PlaybackType.MIDI_CONTROLLER:
			switch (getAuxdata1()) {
			case CONTROLLER_DAMPER_PEDAL:
				sound.setAttribute("damper-pedal", pedal(value, version1));
				break;
			case CONTROLLER_SOSTENUTO_PEDAL:
				sound.setAttribute("sostenuto-pedal", pedal(value, version1));
				break;
			case CONTROLLER_SOFT_PEDAL:
				sound.setAttribute("soft-pedal", pedal(value, version1));
				break;
			// Values above 128 are clamped, so the most is 90. 0 gives "-90", 64 gives "0", and
			// 127 gives "88.59".
			case CONTROLLER_PAN:
				// 0 hard left (-90 degrees), 64 center, 127 hard right
				sound.setAttribute("pan", number((Math.min(value, 128) - 64) * 90.0 / 64.0));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// The element is made in doc either way but never appended. Unknown controllers and
		// playback types return null.
		return sound.hasAttributes() ? sound : null;
	}

	/** A pedal controller's value (0 to 127, on from 64) as a MusicXML pedal attribute. */
	private static String pedal(final short value, final boolean version1) {
		// MusicXML 1.0 has only yes/no: 64 and above is on.
		if (version1)
			return value >= 64 ? "yes" : "no";
		if (value <= 0)
			return "no";
		if (value >= 127)
			return "yes";
		// 0 or less gives "no" and 127 or more gives "yes"; in between is a percent, so 64 gives
		// "50.39".
		return number(value * 100.0 / 127.0);
	}

	/** A number as MusicXML writes it: no more than two decimals, no trailing zeros. */
	private static String number(final double d) {
		// Rounds half up to hundredths: 88.59375 gives "88.59". toPlainString keeps 100.0 as "100"
		// rather than "1E+2".
		return BigDecimal.valueOf(Math.round(d * 100), 2).stripTrailingZeros().toPlainString();
	}
}
