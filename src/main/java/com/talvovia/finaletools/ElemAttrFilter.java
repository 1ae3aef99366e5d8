package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts the elements of one name that carry an attribute with a given value;
 * an empty name or value asked for accepts any (DomTools.scaleFontSize() asks
 * for the elements of any name that carry a font size). Other nodes are
 * skipped, so that an iterator still looks into their children.
 */
final class ElemAttrFilter implements NodeFilter {

	private final String elementName;
	private final String attrName;
	private final String attrValue;

	public ElemAttrFilter(String elementName, String attrName, String attrValue) {
		this.elementName = elementName;
		this.attrName = attrName;
		this.attrValue = attrValue;
	}

	public short acceptNode(Node n) {
		if (n.getNodeType() != Node.ELEMENT_NODE) {
			return FILTER_SKIP;
		}
		final Element e = (Element) n;
		// An empty name matches any tag, but the attribute must be present even where any value is
		// accepted.
		if ((elementName.length() > 0 && !e.getTagName().equals(elementName)) || !e.hasAttribute(attrName)) {
			return FILTER_SKIP;
		}
		// With an empty value asked for, any value of the attribute is accepted, an empty one too.
		if (attrValue.length() == 0 || e.getAttribute(attrName).equals(attrValue)) {
			return FILTER_ACCEPT;
		}
		return FILTER_SKIP;
	}
}
