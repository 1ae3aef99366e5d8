/*
 * Classifies the direction-type children of one direction XML element. analyze must run first,
 * since the counts, getTypeCount and getChildren reflect only its last run. It collects the
 * descendant elements with one fixed tag name and reads the tag of each one's first child element.
 * Each tag is counted as text, smart shape or graphic using three fixed tag sets built once in the
 * static block.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Direction {

	private final Element direction;
	private final Version version;
	private int textCount = 0;
	private int smartShapeCount = 0;
	private int graphicCount = 0;
	private static final StringHashSet textTags;
	private static final StringHashSet smartShapeTags;
	private static final StringHashSet graphicTags;
	/**
	 * Stays null until analyze runs, which is why getTypeCount checks for null.
	 */
	private String[] directionTypes = null;
	private NodeList children = null;

	public Direction(Element direction, Version version) {
		this.direction = direction;
		this.version = version;
	}

	public int getGraphicCount() {
		return graphicCount;
	}

	public int getSmartShapeCount() {
		return smartShapeCount;
	}

	public int getTextCount() {
		return textCount;
	}

	public int getTypeCount() {
		return directionTypes == null ? 0 : directionTypes.length;
	}

	public NodeList getChildren() {
		return children;
	}

	public static boolean isGraphicTag(String tag) {
		return graphicTags.contains(tag);
	}

	public static boolean isSmartShapeTag(String tag) {
		return smartShapeTags.contains(tag);
	}

	public static boolean isTextTag(String tag) {
		return textTags.contains(tag);
	}

	public void analyze() {
		int f = FinaleFromXml.flag;
		try {
			if (direction == null) {
				// A null element gives zero types and no children, and the counts keep their
				// earlier values.
				directionTypes = new String[0];
				children = null;
				return;
			}
			children = direction.getElementsByTagName(strings[1]);
			// getElementsByTagName searches all descendants, not only direct children.
			int n = children.getLength();
			directionTypes = new String[n];
			smartShapeCount = 0;
			textCount = 0;
			graphicCount = 0;
			for (int i = 0; i < n; i++) {
				Element directionType = DomTools.getFirstChild((Element) children.item(i));
				// A type with no child element is recorded as an empty tag and is not counted.
				if (directionType == null) {
					directionTypes[i] = "";
					if (f == 0)
						continue;
				}
				final String tag = directionType.getTagName();
				directionTypes[i] = tag;
				// One tag is tested first. With a matching attribute value on FIN_2K2 or later it
				// counts as a smart shape; otherwise it counts as text.
				if (tag.equals(strings[3])) {
					if (directionType.getAttribute(strings[0]).equals(strings[4])) {
						if (version.GE(Version.FIN_2K2)) {
							smartShapeCount++;
							if (f == 0)
								continue;
						}
					}
					textCount++;
					if (f == 0)
						continue;
				}
				// The checks run in order, and a tag is counted only in the first set that
				// contains it.
				if (textTags.contains(tag)) {
					textCount++;
					if (f == 0)
						continue;
				}
				if (smartShapeTags.contains(tag)) {
					smartShapeCount++;
					if (f == 0)
						continue;
				}
				if (graphicTags.contains(tag)) {
					graphicCount++;
				}
				if (f != 0)
					break;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[2]);
		}
	}

	static {
		// The three sets are filled here and locked once full.
		textTags = new StringHashSet();
		smartShapeTags = new StringHashSet();
		graphicTags = new StringHashSet();
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.add(decode(decodeChars("")));
		textTags.lock();
		smartShapeTags.add(decode(decodeChars("")));
		smartShapeTags.add(decode(decodeChars("")));
		smartShapeTags.add(decode(decodeChars("")));
		smartShapeTags.add(decode(decodeChars("")));
		smartShapeTags.lock();
		graphicTags.add(decode(decodeChars("")));
		graphicTags.lock();
	}

	static private final String[] strings = {
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars("")),
		decode(decodeChars(""))
	};

	/** First step of decoding: single-character constants carry an extra mask. */
	private static char[] decodeChars(String s) {
		// A one-char string gets an extra XOR with 0x25 before the common pass; longer strings
		// pass through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x25);
		}
		return chars;
	}

	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(char[] chars) {
		// Masks the array in place by index modulo 5 and returns an interned string.
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= 90;
				break;
			case 1:
				chars[i] ^= 44;
				break;
			case 2:
				chars[i] ^= 85;
				break;
			case 3:
				chars[i] ^= 25;
				break;
			default:
				chars[i] ^= 37;
			}
		}
		return new String(chars).intern();
	}

}
