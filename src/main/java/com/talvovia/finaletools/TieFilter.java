package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts the tie elements of the notes of one voice, so that a measure can
 * be searched for the tie a note continues. A tie is a direct child of its
 * note; a note without a voice element is in voice 1. Before a voice is set
 * (or with a voice below 1) the ties of every voice are accepted.
 */
final class TieFilter implements NodeFilter {

	private static final String TIE = "tie";
	private static final String NOTE = "note";
	private static final String VOICE = "voice";

	/**
	 * Any value below 1 accepts the ties of every voice.
	 */
	private int voice = 0;

	public TieFilter() {
	}

	public void setVoice(int voice) {
		this.voice = voice;
	}

	public short acceptNode(Node n) {
		if (n.getNodeType() != Node.ELEMENT_NODE || !((Element) n).getTagName().equals(TIE)) {
			// FILTER_SKIP rather than FILTER_REJECT, so the children of a skipped node are still
			// visited.
			return FILTER_SKIP;
		}
		final Node p = n.getParentNode();
		// Only a direct child of a note counts; a tie nested anywhere else is skipped.
		if (p == null || p.getNodeType() != Node.ELEMENT_NODE || !((Element) p).getTagName().equals(NOTE)) {
			return FILTER_SKIP;
		}
		if (voice < 1 || voiceOf((Element) p) == voice) {
			return FILTER_ACCEPT;
		}
		return FILTER_SKIP;
	}

	/** The voice of a note: its voice element's number, 1 without one, 0 if unreadable. */
	private static int voiceOf(Element note) {
		Element voice = DomTools.getFirstChild(note, VOICE, true);
		// An unreadable voice gives 0, which no voice of 1 or more matches.
		return voice == null ? 1 : DomTools.getIntText(voice);
	}
}
