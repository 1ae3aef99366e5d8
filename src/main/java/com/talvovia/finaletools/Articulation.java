package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * An articulation as both sides see it: the document's articulation
 * definition and the MusicXML element(s) that stand for it, its main glyph
 * and the glyph it shows when flipped to the other side of the note. The
 * export keeps one for each definition it meets and places it on each
 * entry that uses it.
 */
final class Articulation {

	private final Pdk		fx;
	private final Version	version;

	/** The MusicXML name the articulation is known by. */
	private String			mainName		= "";
	private Element			mainElement		= null;
	private Element			flippedElement	= null;
	/** Whether the articulation is drawn with a shape that holds only text. */
	private boolean			shapeText		= false;

	/** Placement on the current entry. */
	private boolean			flipped			= false;
	private int				relXevpus		= 0;
	private int				relXevpus2		= 0;
	private int				defaultYevpus	= 0;
	private boolean			useDefaultY		= false;
	/** An accidental mark written with the previous articulation of the entry. */
	private Element			accidentalMark	= null;

	public Articulation(Pdk fx, Version version) {
		this.fx = fx;
		this.version = version;
	}

	public String getMainName() {
		return mainName;
	}

	public Element getMainElement() {
		return mainElement;
	}

	public Element getFlippedElement() {
		return flippedElement;
	}

	/** The element for the glyph in use: the flipped one when flipped, else the main one. */
	public Element getElement() {
		if (flipped && flippedElement != null)
			return flippedElement;
		return mainElement != null ? mainElement : flippedElement;
	}

	public boolean isShapeText() {
		return shapeText;
	}

	/** Whether the entry uses the flipped glyph (the mark is below the note). */
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public void setRelXevpus(int relXevpus) {
		this.relXevpus = relXevpus;
	}

	/** The horizontal position of the end of a repeated mark. */
	public void setRelXevpus2(int relXevpus2) {
		this.relXevpus2 = relXevpus2;
	}

	public void setDefaultYevpus(int defaultYevpus) {
		this.defaultYevpus = defaultYevpus;
	}

	public void setUseDefaultY(boolean useDefaultY) {
		this.useDefaultY = useDefaultY;
	}

	public Element getAccidentalMark() {
		return accidentalMark;
	}

	public void setAccidentalMark(Element accidentalMark) {
		this.accidentalMark = accidentalMark;
	}
}
