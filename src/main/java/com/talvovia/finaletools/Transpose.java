package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Transposition of a part's measures: MusicXML transpose elements, which tell
 * how far the sounding pitch lies from the written one.
 */
final class Transpose {

	/**
	 * These element names are matched against getTagName() exactly, so they are compared with
	 * case.
	 */
	private static final String ATTRIBUTES = "attributes";
	private static final String PRINT = "print";
	private static final String TRANSPOSE = "transpose";
	private static final String OCTAVE_CHANGE = "octave-change";
	private static final String DOUBLE = "double";
	/** Children of attributes that follow transpose. */
	private static final String[] AFTER_TRANSPOSE = { "directive", "measure-style" };

	private Transpose() {
	}

	/**
	 * Makes a measure sound an octave lower than written: every transpose
	 * element of the measure's attributes gets one octave less, and a measure
	 * without one gets a transpose of an octave down from
	 * DomTools.createTranspose() (attributes are made at the start of the
	 * measure, after any print element, if it has none).
	 *
	 * @param measure the measure element
	 */
	static void addOctaveDown(Element measure) {
		try {
			Document doc = measure.getOwnerDocument();
			Element attributes = DomTools.getFirstChild(measure, ATTRIBUTES, true);
			if (attributes == null) {
				attributes = doc.createElement(ATTRIBUTES);
				// Skips text nodes and print elements, so the new attributes comes after any
				// print. If the measure holds nothing else, before stays null and attributes is
				// added at the end.
				Node before = measure.getFirstChild();
				while (before != null && (before.getNodeType() != Node.ELEMENT_NODE
						|| ((Element) before).getTagName().equals(PRINT))) {
					before = before.getNextSibling();
				}
				measure.insertBefore(attributes, before);
			}

			boolean found = false;
			// Every transpose is lowered, not only the first. Its other values are left as they
			// are.
			for (Node c = attributes.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && ((Element) c).getTagName().equals(TRANSPOSE)) {
					lowerOctave((Element) c);
					found = true;
				}
			}
			if (found) {
				return;
			}

			Element transpose = DomTools.createTranspose(doc, 0, 0, -1, false);
			Node before = null;
			// If attributes has neither child, before stays null and the transpose is added at the
			// end.
			for (int ii = 0; ii < AFTER_TRANSPOSE.length && before == null; ii++) {
				before = DomTools.getFirstChild(attributes, AFTER_TRANSPOSE[ii], true);
			}
			attributes.insertBefore(transpose, before);
		} catch (Exception e) {
			// Any DOM failure comes out as a DoletRuntimeException named after this method.
			throw new DoletRuntimeException(e, "Transpose.addOctaveDown");
		}
	}

	/** Takes an octave off a transpose element, making its octave-change if it has none. */
	private static void lowerOctave(Element transpose) {
		Element octave = DomTools.getFirstChild(transpose, OCTAVE_CHANGE, true);
		if (octave != null) {
			// For example, 0 becomes -1 and -1 becomes -2.
			DomTools.replaceText(octave, DomTools.getIntText(octave) - 1);
			return;
		}
		/* octave-change follows chromatic and comes before double */
		transpose.insertBefore(DomTools.createTextElement(transpose.getOwnerDocument(), OCTAVE_CHANGE, -1),
				DomTools.getFirstChild(transpose, DOUBLE, true));
	}
}
