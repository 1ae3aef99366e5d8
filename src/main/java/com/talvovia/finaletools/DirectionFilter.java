/*
 * DOM traversal filter that accepts only nodes whose parent element has one fixed tag name. It
 * counts each accepted node so the caller can read the total afterwards, and reset clears the
 * count before another walk.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

final class DirectionFilter implements NodeFilter {

	private int count = 0;

	public DirectionFilter() {
	}

	public int getCount() {
		return count;
	}

	public short acceptNode(Node n) {
		final Node p = n.getParentNode();
		// Nodes whose parent is not an element are rejected. Under a TreeWalker, FILTER_REJECT
		// also skips the node's descendants.
		if (p.getNodeType() == Node.ELEMENT_NODE) {
			final Element e = (Element) p;
			if (e.getTagName().equals(text)) {
				count++;
				return FILTER_ACCEPT;
			} else
				return FILTER_REJECT;
		} else
			return FILTER_REJECT;
	}

	public void reset() {
		count = 0;
	}

	private static String text = decode("");

	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(String s) {
		// Each char is XORed with a mask chosen by its index modulo 5, then the string is
		// interned.
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 68;
				break;
			case 1:
				mask = 88;
				break;
			case 2:
				mask = 88;
				break;
			case 3:
				mask = 102;
				break;
			default:
				mask = 117;
				break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}

}
