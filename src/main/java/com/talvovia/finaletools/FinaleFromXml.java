package com.talvovia.finaletools;

/** The import start: a MusicXML file into a document. */
final class FinaleFromXml {

	/** The import's mode flag; the given callers work with 0 only. */
	static int flag = 0;

	/** The import's option word; the given callers work with 0 only. */
	static int z = 0;

	/** Whether fonts are written as the document's own (intersecting) fonts. */
	static boolean isItrsct() {
		return true;
	}
}
