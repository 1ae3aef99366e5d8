package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Rebuilds a measure of tablature made the old way (before the document's
 * own tablature staves), whose strings are spread over layers: the measure's
 * elements are gathered with the position (EDUs from the measure's start)
 * each belongs at, and analyze() writes them again in time order, notes
 * sounding together joined into chords, so that the strings of the
 * tablature make one voice, with a further voice only where notes overlap.
 */
final class OldTabAnalysis {

	private static final String NOTE = "note";
	private static final String CHORD = "chord";
	private static final String GRACE = "grace";
	private static final String CUE = "cue";
	private static final String VOICE = "voice";
	private static final String REST = "rest";
	private static final String BACKUP = "backup";
	private static final String FORWARD = "forward";
	/** The children of a note the chord mark comes before. */
	private static final String[] SOUNDS = { "pitch", "unpitched", "rest" };

	/** Kinds of item, in the order they go at one position. */
	private static final int HEADER = 0;
	private static final int ITEM = 1;
	private static final int GRACE_NOTE = 2;
	private static final int REGULAR_NOTE = 3;

	/** An element of the measure and where it goes. */
	private static final class Item {
		final Element element;
		final int position;
		final int kind;
		final int order;
		/** For a note: the index of its note in its entry (0: the entry's first). */
		final int noteIndex;
		/** For a note: it is a rest. */
		final boolean rest;

		Item(Element element, int position, int kind, int order, int noteIndex) {
			this.element = element;
			this.position = position;
			this.kind = kind;
			this.order = order;
			this.noteIndex = noteIndex;
			// Only notes, grace or regular, can be rests; headers and items never count as rests,
			// whatever children they have.
			this.rest = kind >= GRACE_NOTE && DomTools.getFirstChild(element, REST, true) != null;
		}
	}

	private final ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Keyed by the node object itself, so an element is found only as the very node taken, however
	 * its content compares.
	 */
	private final IdentityHashMap<Element, Item> known = new IdentityHashMap<Element, Item>();

	public OldTabAnalysis(Pdk fx) {
	}

	/** Takes the elements the measure holds so far: they stay at its start. */
	public void add(Element measure) {
		for (Node c = measure.getFirstChild(); c != null; c = c.getNextSibling()) {
			// Elements already taken keep their item, so calling this again after more elements
			// were added takes only the new ones.
			if (c.getNodeType() == Node.ELEMENT_NODE && !known.containsKey(c)) {
				// Integer.MIN_VALUE with the HEADER kind sorts before every timed item, and the
				// order number keeps the measure's own order among headers.
				put(new Item((Element) c, Integer.MIN_VALUE, HEADER, items.size(), 0));
			}
		}
	}

	/**
	 * Takes an element that is not a note (a direction, a clef change, a
	 * chord symbol): it goes at a position, before the notes there
	 * (Integer.MAX_VALUE: at the end of the measure).
	 */
	public void add(Element element, int position) {
		put(new Item(element, position, ITEM, items.size(), 0));
	}

	/**
	 * Takes a note (or rest) element at its position.
	 *
	 * @param note the note element
	 * @param position its entry's position in the measure
	 * @param entryIndex its entry's index in its frame
	 * @param noteIndex its index in its entry (0: the first note)
	 */
	public void add(Element note, int position, int entryIndex, int noteIndex) {
		// A note with no duration counts as a grace note, which sorts before the regular notes at
		// the same position.
		int kind = DomTools.getDuration(note) > 0 ? REGULAR_NOTE : GRACE_NOTE;
		put(new Item(note, position, kind, items.size(), noteIndex));
	}

	private void put(Item item) {
		// Taking an element again drops its earlier item, so it goes where the latest call puts it
		// and is written once.
		Item old = known.remove(item.element);
		if (old != null) {
			items.remove(old);
		}
		items.add(item);
		known.put(item.element, item);
	}

	/**
	 * Writes the measure again from the elements taken, in time order. The
	 * elements of the measure that were not taken stay after the one taken
	 * before them, except its backups and forwards, which are made anew.
	 * Regular notes starting together become one chord, and rests that start
	 * while the notes of every voice sound are left out; a note goes in the
	 * first voice whose notes have ended by its start (a backup leads to it
	 * where the measure has gone past its start). The part learns of the
	 * voices used.
	 *
	 * @param measure the measure element
	 * @param duration the measure's duration in EDUs
	 * @param part the part
	 * @return the new measure element, to take the old one's place
	 */
	public Element analyze(Element measure, int duration, PartToXml part) {
		try {
			/* the elements not taken follow the one taken before them */
			ArrayList<Item> all = new ArrayList<Item>(items);
			Item before = null;
			for (Node c = measure.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Item item = known.get(c);
				if (item != null) {
					before = item;
					continue;
				}
				String name = ((Element) c).getTagName();
				// Backups and forwards not taken are dropped: the writing loop makes new ones from
				// the positions.
				if (name.equals(BACKUP) || name.equals(FORWARD)) {
					continue;
				}
				// An untaken element takes the position and order of the taken one before it;
				// before any taken one it becomes a header with order -1, ahead of every taken
				// header. Collections.sort is stable, so where the keys tie fully the taken
				// element, listed first in all, stays ahead.
				int position = before == null ? Integer.MIN_VALUE : before.position;
				int kind = before == null ? HEADER : ITEM;
				int order = before == null ? -1 : before.order;
				all.add(new Item((Element) c, position, kind, order, 0));
			}
			Collections.sort(all, new Comparator<Item>() {
				public int compare(Item a, Item b) {
					// Positions are compared rather than subtracted, since Integer.MIN_VALUE and
					// Integer.MAX_VALUE would overflow a difference.
					if (a.position != b.position) {
						return a.position < b.position ? -1 : 1;
					}
					if (a.kind != b.kind) {
						return a.kind - b.kind;
					}
					// At one position notes come before rests, so a rest is met once chordPosition
					// is set and can be left out.
					if (a.rest != b.rest) {
						return a.rest ? 1 : -1;
					}
					return a.order - b.order;
				}
			});

			// A shallow clone keeps the measure's attributes only; each element appended below is
			// moved out of the old measure, as a DOM node has one parent.
			Element result = (Element) measure.cloneNode(false);
			Document doc = measure.getOwnerDocument();
			/* where the last note of each voice ends */
			ArrayList<Integer> voiceEnds = new ArrayList<Integer>();
			// How far the written elements have reached, in EDUs; forwards and backups are made
			// from it.
			int time = 0;
			// No chord yet: no regular note can start at Integer.MIN_VALUE.
			int chordPosition = Integer.MIN_VALUE;
			int voice = 1;
			boolean ended = false;
			for (int ii = 0; ii < all.size(); ii++) {
				Item item = all.get(ii);
				Element e = item.element;
				if (item.kind == HEADER) {
					result.appendChild(e);
					continue;
				}
				if (item.position == Integer.MAX_VALUE) {
					// The forward to the measure's end is written once, before the first end item;
					// ended keeps the final forward from being written again.
					if (!ended && time < duration) {
						DomTools.appendForward(result, duration - time);
						time = duration;
					}
					ended = true;
					result.appendChild(e);
					continue;
				}
				// Only regular rests are dropped, and only when they start with the chord before
				// them or while every voice still sounds; grace rests always stay.
				if (item.rest && item.kind == REGULAR_NOTE
						&& (item.position == chordPosition || !isFree(voiceEnds, item.position))) {
					/* a rest of one string while others sound */
					continue;
				}
				if (item.kind == REGULAR_NOTE && item.position == chordPosition) {
					/* sounds with the chord before it */
					if (item.noteIndex == 0) {
						markChord(doc, e);
					}
					setVoice(e, voice);
					result.appendChild(e);
					continue;
				}
				// A forward or a backup moves the writing position to the item's start.
				if (item.position > time) {
					DomTools.appendForward(result, item.position - time);
				} else if (item.position < time) {
					DomTools.appendBackup(result, time - item.position);
				}
				time = item.position;
				if (item.kind == ITEM) {
					result.appendChild(e);
					continue;
				}
				if (item.kind == REGULAR_NOTE) {
					/* the first voice free at the note's start */
					voice = 1;
					// The first voice whose last note ended at or before this start, e.g. voice
					// ends [960, 480] and a note at 480 take voice 2; past the last voice a new
					// one is added.
					while (voice <= voiceEnds.size() && voiceEnds.get(voice - 1) > item.position) {
						voice++;
					}
					int end = item.position + DomTools.getDuration(e);
					if (voice > voiceEnds.size()) {
						voiceEnds.add(end);
					} else {
						voiceEnds.set(voice - 1, end);
					}
					chordPosition = item.position;
					// The position moves to the note's end, so the next item backs up or forwards
					// from there.
					time = end;
				}
				// Grace notes reach here without changing voice, so they take the voice of the
				// last regular note, or 1 before any.
				setVoice(e, voice);
				result.appendChild(e);
			}
			if (!ended && time < duration) {
				DomTools.appendForward(result, duration - time);
			}

			// Voice 1 is registered even in a measure without notes; a voice already known to the
			// part is not counted again.
			for (int vv = 1; vv <= Math.max(1, voiceEnds.size()); vv++) {
				if (!part.isVoicesUsed(vv)) {
					part.setVoicesUsed(vv, true);
					part.setVoices(part.getVoices() + 1);
				}
			}
			// Cleared only after a measure is written without error, so the next measure starts
			// from nothing.
			items.clear();
			known.clear();
			return result;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "OldTabAnalysis.analyze");
		}
	}

	/** Whether some voice has ended by a position. */
	private static boolean isFree(ArrayList<Integer> voiceEnds, int position) {
		for (int ii = 0; ii < voiceEnds.size(); ii++) {
			if (voiceEnds.get(ii) <= position) {
				return true;
			}
		}
		// With no voice yet, every position is free.
		return voiceEnds.isEmpty();
	}

	/** Marks a note as sounding with the one before it: a chord element before its pitch. */
	private static void markChord(Document doc, Element note) {
		Node at = null;
		// The first of pitch, unpitched or rest found, tried in that order, is where the chord
		// mark goes.
		for (int ii = 0; ii < SOUNDS.length && at == null; ii++) {
			at = DomTools.getFirstChild(note, SOUNDS[ii], true);
		}
		if (at == null) {
			Element grace = DomTools.getFirstChild(note, GRACE, true);
			Element cue = DomTools.getFirstChild(note, CUE, true);
			Element after = cue != null ? cue : grace;
			// With no sound element, the mark goes after a cue (else a grace) element, or first;
			// where that element is the note's last child, at is null and insertBefore appends the
			// mark.
			at = after == null ? note.getFirstChild() : after.getNextSibling();
		}
		note.insertBefore(doc.createElement(CHORD), at);
	}

	/** Gives a note a voice number, where it has a voice element. */
	private static void setVoice(Element note, int voice) {
		// Only note elements get a voice, and only where they already hold a voice element.
		if (!note.getTagName().equals(NOTE)) {
			return;
		}
		Element v = DomTools.getFirstChild(note, VOICE, true);
		if (v != null) {
			DomTools.replaceText(v, voice);
		}
	}
}
