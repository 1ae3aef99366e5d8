package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Helper methods for building and querying DOM trees.
 */
final class DomTools {
    private static final StringHashSet repeatSoundAttributes = new StringHashSet();
    private static boolean useXalan = false;
    private static final NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);

    static {
        repeatSoundAttributes.add(DECODE(DECODE("")));
        repeatSoundAttributes.add(DECODE(DECODE("")));
        repeatSoundAttributes.add(DECODE(DECODE("")));
        repeatSoundAttributes.add(DECODE(DECODE("")));
        repeatSoundAttributes.add(DECODE(DECODE("")));
        repeatSoundAttributes.add(DECODE(DECODE("")));
        repeatSoundAttributes.lock(); // no inadvertent changes
    }

    /**
     * Decoded string table.
     */
    private static String[] strings = {DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE("")),
            DECODE(DECODE("")), DECODE(DECODE("")), DECODE(DECODE("")),
            DECODE(DECODE(""))};

    final private static Pattern ctrlChars = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern bareLf = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern cr = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern lf = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern crLf = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern hardSpace = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern onlyCrLf = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern onlySpaceCrLf = Pattern.compile(DECODE(DECODE("")));
    final private static Pattern onlyHardSpaceCrLf = Pattern.compile(DECODE(DECODE("")));

    /**
     * check final string and replace if necessary
     *
     * @param text formatted text
     * @return text to be put into MusicXML file
     */
    private static String formatLineBreaks(String text) {
        try {
            String normalized = text;

            // normalize line breaks to LF
            normalized = crLf.matcher(normalized).replaceAll("\n");
            normalized = cr.matcher(normalized).replaceAll("\n");

            if (onlyCrLf.matcher(normalized).matches()) {
                normalized = '\u00a0' + normalized;
                return normalized;
            }

            // only spaces and line breaks: make the spaces hard
            if (onlySpaceCrLf.matcher(normalized).matches()) {
                normalized = normalized.replace(' ', '\u00a0');
            }

            return normalized;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[48]);
        }
    }

    /**
     * An element with a only a text child node as content.
     *
     * @param doc context for element creation
     * @param tagName the tag name
     * @param text content for the text node
     * @return element
     */
    static Element createTextElement(Document doc, String tagName, String text, boolean keepLineBreaks) {
        try {
            String transformed = ctrlChars.matcher(text).replaceAll("");
            if (keepLineBreaks) {
                transformed = formatLineBreaks(transformed);
            }

            Element e = doc.createElement(tagName);
            e.appendChild(doc.createTextNode(transformed));
            return e;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[62]);
        }
    }

    /**
     * An element with a only a text child node as content.
     *
     * @param doc context for element creation
     * @param tagName the tag name
     * @param text content for the text node
     * @return element
     */
    static Element createTextElement(Document doc, String tagName, String text) {
        return createTextElement(doc, tagName, text, false);
    }

    /**
     * An element with a only a text child node as content.
     *
     * @param doc context for element creation
     * @param tagName the tag name
     * @param n content for the text node
     * @return element
     */
    static Element createTextElement(Document doc, String tagName, int n) {
        try {
            Element e = doc.createElement(tagName);
            e.appendChild(doc.createTextNode(Integer.toString(n)));
            return e;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[109]);
        }
    }

    /**
     * Replace the string in a text element with the given value.
     */
    static void replaceText(Element e, String text) {
        try {
            String transformed = ctrlChars.matcher(text).replaceAll("");
            ((Text)e.getFirstChild()).setNodeValue(transformed);
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[23]);
        }
    }

    /**
     * Replace the integer in a text element with the given value.
     */
    static void replaceText(Element e, int n) {
        try {
            ((Text)e.getFirstChild()).setNodeValue(Integer.toString(n));
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[61]);
        }
    }

    /**
     * Set an attribute with string content.
     *
     * @param e element to receive attribute
     * @param name attribute name
     * @param text attribute value
     * @param force true to also set an empty value, false to set non-empty values only
     */
    static void setTextAttribute(Element e, String name, String text, boolean force) {
        try {
            String transformed = ctrlChars.matcher(text).replaceAll("");
            if (force || transformed.length() > 0) {
                e.setAttribute(name, transformed);
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[14]);
        }
    }

    /**
     * Get the text content within an element.
     */
    static String getText(Node n) {
        try {
            if (n == null) {
                return "";
            }
            if (useXalan) {
                return org.apache.xpath.XPathAPI.eval(n, strings[77]).str();
            }

            NodeIterator i = ((DocumentTraversal)n.getOwnerDocument()).createNodeIterator(n, NodeFilter.SHOW_TEXT | NodeFilter.SHOW_CDATA_SECTION, null, true);
            StringBuffer sb = new StringBuffer();
            Node t;
            while ((t = i.nextNode()) != null) {
                sb.append(t.getNodeValue());
            }
            String text = sb.toString();

            // LF not preceded by CR.
            String txt = bareLf.matcher(text).replaceAll(strings[75]);
            // tests if string contains only hard spaces and CRLF
            if (onlyHardSpaceCrLf.matcher(txt).matches()) {
                // turn hard spaces back into plain spaces
                txt = hardSpace.matcher(txt).replaceAll(" ");
            }
            return txt;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[76]);
        }
    }

    /**
     * Get the text content within an element as an integer.
     */
    static int getIntText(Node n, int notSet) {
        try {
            String txt = getText(n).trim();
            if (txt.length() == 0) {
                return notSet;
            }
            try {
                double val = Double.parseDouble(txt);
                return (int)Math.round(val);
            } catch (NumberFormatException ex) { /* allow false return */ }
            return notSet;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[66]);
        }
    }

    /**
     * Get the text content within an element as an integer.
     * If the text cannot be converted, use 0 for its value.
     */
    static int getIntText(Node n) {
        return getIntText(n, 0);
    }

    /**
     * Test if the text content within an element is parsable as an integer.
     */
    static boolean isInteger(Node n) {
        try {
            String txt = getText(n).trim();
            if (txt.length() == 0) {
                return false;
            }
            try {
                Integer.parseInt(txt);
                return true;
            } catch (NumberFormatException ex) { /* allow false return */ }
            return false;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[26]);
        }
    }

    /**
     * Test if the text content within an element is parsable as a short.
     */
    static boolean isShort(Node n) {
        try {
            String txt = getText(n).trim();
            if (txt.length() == 0) {
                return false;
            }
            try {
                Short.parseShort(txt);
                return true;
            } catch (NumberFormatException ex) { /* allow false return */ }
            return false;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[26]);
        }
    }

    /**
     * Get the text content within an element as a short.
     */
    static short getShortText(Node n, short notSet) {
        try {
            String txt = getText(n).trim();
            if (txt.length() == 0) {
                return notSet;
            }
            try {
                double val = Double.parseDouble(txt);
                return (short)Math.round(val);
            } catch (NumberFormatException ex) { /* allow false return */ }
            return notSet;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[67]);
        }
    }

    /**
     * Get the text content within an element as a short.
     * If the text cannot be converted, use 0 for its value.
     */
    static short getShortText(Node n) {
        return getShortText(n, (short)0);
    }

    /**
     * Get the text content within an element as a double.
     */
    static double getDoubleText(Node n, double notSet) {
        try {
            String txt = getText(n).trim();
            if (txt.length() == 0) {
                return notSet;
            }
            try {
                return Double.parseDouble(txt);
            } catch (NumberFormatException ex) { /* allow false return */ }
            return notSet;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[60]);
        }
    }

    /**
     * Get the text content within an element as a double.
     * If the text cannot be converted, use 0.0 for its value.
     */
    static double getDoubleText(Node n) {
        return getDoubleText(n, 0.0);
    }

    /**
     * Test if the text content within an element is parsable as a double.
     */
    static boolean isDouble(Node n) {
        try {
            String txt = getText(n).trim();
            if (txt.length() == 0) {
                return false;
            }
            try {
                Double.parseDouble(txt);
                return true;
            } catch (NumberFormatException ex) { /* allow false return */ }
            return false;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[57]);
        }
    }

    /**
     * Get an attribute value as a double.
     */
    static double getDoubleAttribute(Element e, String name, double notSet) {
        try {
            String attr = e.getAttribute(name);
            if (attr.length() == 0) {
                return notSet;
            }
            try {
                return Double.parseDouble(attr);
            } catch (NumberFormatException ex) { /* allow false return */ }
            return notSet;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[73]);
        }
    }

    /**
     * Get an attribute value as a double.
     */
    static double getDoubleAttribute(Element e, String name) {
        return getDoubleAttribute(e, name, 0.0);
    }

    /**
     * Get an attribute value as an integer.
     */
    static int getIntAttribute(Element e, String name, int notSet) {
        try {
            String attr = e.getAttribute(name);
            if (attr.length() == 0) {
                return notSet;
            }
            try {
                double val = Double.parseDouble(attr);
                return (int)Math.round(val);
            } catch (NumberFormatException ex) { /* allow false return */ }
            return notSet;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[13]);
        }
    }

    /**
     * Get an attribute value as an integer.
     */
    static int getIntAttribute(Element e, String name) {
        return getIntAttribute(e, name, 0);
    }

    /**
     * Get an attribute value as a short.
     */
    static short getShortAttribute(Element e, String name, short notSet) {
        try {
            String attr = e.getAttribute(name);
            if (attr.length() == 0) {
                return notSet;
            }
            try {
                double val = Double.parseDouble(attr);
                return (short)Math.round(val);
            } catch (NumberFormatException ex) { /* allow false return */ }
            return notSet;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[24]);
        }
    }

    /**
     * Get an attribute value as a short.
     */
    static short getShortAttribute(Element e, String name) {
        return getShortAttribute(e, name, (short)0);
    }

    /**
     * Return the alter text for a pitch alteration.
     */
    static String getAlterText(Element alter) {
        try {
            switch (getIntText(alter)) {
                case -2: return strings[58];
                case -1: return "";
                case  1: return "";
                case  2: return "";
            }
            return "";
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[59]);
        }
    }

    /**
     * Get an attribute value or a default value if it has not been set.
     *
     * @param elem element
     * @param attrName attribute name to query
     * @param _default default value if missing
     * @return current or default value
     */
    static String getAttributeWithDefault(Element elem, String attrName, String _default) {
        try {
            Attr a = elem.getAttributeNode(attrName);
            if (a == null) {
                return _default;
            } else {
                return elem.getAttribute(attrName);
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[7]);
        }
    }

    /**
     * Count the number of children nodes of the current element.
     */
    static int getElementChildCount(Element elem) {
        try {
            NodeList children = elem.getChildNodes();
            int count = 0;
            for (int i=0, imax=children.getLength(); i<imax; i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    count++;
                }
            }
            return count;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[95]);
        }
    }

    /**
     * Traverse the nodes assuming that there is a single branch from
     * node to node until a final leaf. Return the terminal element: one
     * without children, or a descendant without child elements.
     * If there is a branch or the start has no child elements, return null.
     */
    static Element getSingleLeaf(Element e) {
        try {
            Element current = e;
            while (current != null) {
            // not tail recursion
                NodeList nl = current.getChildNodes();
                Element next = null;
                int count = 0;
                for (int i=0, imax=nl.getLength(); i<imax; i++) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        next = (Element)n;
                        count++;
                    }
                }

                if (count == 1 && next != null) {
                    if (next.hasChildNodes()) {
                        current = next;
                    } else {
                        return next;
                    }
                } else if (next == null && current != e) {
                // descendant without child elements
                    return current;
                } else {
                // branch, or no child elements at the start
                    return null;
                }
            }
            // only reached for a null start
            return null;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[112]);
        }
    }

    /**
     * Search the descendants for the first instance of an element.
     */
    static Element getFirstOfAll(Element e, String name) {
        try {
            if (useXalan) {
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, new StringBuffer().append(strings[9]).append(name).toString());
            } else {
                NodeList nl = e.getElementsByTagName(name);
                if (nl.getLength() == 0) {
                    return null;
                } else {
                    return (Element)nl.item(0);
                }
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[8]);
        }
    }

    /**
     * Search the descendants for the first child element of a node.
     */
    static Element getFirstChild(Element e) {
        try {
            NodeList nl = e.getChildNodes();
            for (int i=0, size=nl.getLength(); i<size; ++i) {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element)n;
                }
            }
            return null;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[74]);
        }
    }

    /**
     * Search the descendants for the last child element of a node.
     */
    static Element getLastChild(Element e) {
        try {
            NodeList nl = e.getChildNodes();
            for (int i=nl.getLength()-1; i>=0; --i) {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element)n;
                }
            }
            return null;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[96]);
        }
    }

    /**
     * Search the children for the first instance of an element.
     */
    static Element getFirstChild(Element e, String name) {
        try {
            if (useXalan) {
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, name);
            } else {
                NodeList nl = e.getElementsByTagName(name);
                for (int i=0,size=nl.getLength(); i<size; ++i) {
                    Element child = (Element)nl.item(i);
                    if (child.getParentNode() == e) {
                        return child;
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[108]);
        }
    }

    /**
     * Search the children for the first instance of an element.
     * With direct set, only the child nodes are scanned.
     */
    static Element getFirstChild(Element e, String name, boolean direct) {
        try {
            if (direct) {
                NodeList nl = e.getChildNodes();
                for (int i=0, size=nl.getLength(); i<size; ++i) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE && ((Element)n).getTagName().equals(name)) {
                        return (Element)n;
                    }
                }
                return null;
            } else {
                return getFirstChild(e, name);
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[22]);
        }
    }

    /**
     * Search the children for the first instance of an element with an attribute.
     */
    static Element getFirstWithAttr(Element e, String tagname, String attr) {
        try {
            if (useXalan) {
                StringBuffer sb = new StringBuffer(strings[9]);
                sb.append(tagname);
                sb.append(strings[37]);
                sb.append(attr);
                sb.append("");
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, sb.toString());
            } else {
                NodeList nl = e.getElementsByTagName(tagname);
                for (int i=0, size=nl.getLength(); i<size; ++i) {
                    Element child = (Element)nl.item(i);
                    if (child.getAttributeNode(attr) != null) {
                        return child;
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[25]);
        }
    }

    /**
     * Search the children for the first instance of an element with an attribute.
     */
    static Element getFirstWithAttr(NodeList nl, String attr, String value) {
        try {
            for (int i=0, size=nl.getLength(); i<size; ++i) {
                Element child = (Element)nl.item(i);
                if (child.getAttribute(attr).equals(value)) {
                    return child;
                }
            }
            return null;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[25]);
        }
    }

    /**
     * Search the children for the first instance of an element with an attribute value.
     */
    static Element getFirstWithAttr(Element e, String tagname, String attr, String value) {
        try {
            if (useXalan) {
                StringBuffer sb = new StringBuffer(strings[9]);
                sb.append(tagname);
                sb.append(strings[37]);
                sb.append(attr);
                sb.append(strings[40]);
                sb.append(value);
                sb.append(strings[39]);
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, sb.toString());
            } else {
                NodeList nl = e.getElementsByTagName(tagname);
                return getFirstWithAttr(nl, attr, value);
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[25]);
        }
    }

    /**
     * Search the children for the first instance of an element with an attribute value.
     */
    static Element getFirstWithAttr(Element e, String tagname, String attr, int value) {
        return getFirstWithAttr(e, tagname, attr, Integer.toString(value));
    }

    /**
     * Search the children for the first instance of an element with an attribute.
     */
    static Element getFirstChildWithAttr(Element e, String tagname, String attr) {
        try {
            if (useXalan) {
                StringBuffer sb = new StringBuffer(tagname);
                sb.append(strings[37]);
                sb.append(attr);
                sb.append("");
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, sb.toString());
            } else {
                NodeList nl = e.getChildNodes();
                for (int i=0, size=nl.getLength(); i<size; ++i) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element child = (Element)nl.item(i);
                        if (child.getTagName().equals(tagname) && child.getAttributeNode(attr) != null) {
                            return child;
                        }
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[38]);
        }
    }

    /**
     * Search the children for the first instance of an element with an attribute value.
     */
    static Element getFirstChildWithAttr(Element e, String tagname, String attr, String value) {
        try {
            if (useXalan) {
                StringBuffer sb = new StringBuffer(tagname);
                sb.append(strings[37]);
                sb.append(attr);
                sb.append(strings[40]);
                sb.append(value);
                sb.append(strings[39]);
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, sb.toString());
            } else {
                NodeList nl = e.getChildNodes();
                for (int i=0, size=nl.getLength(); i<size; ++i) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element child = (Element)nl.item(i);
                        if (child.getTagName().equals(tagname) && child.getAttribute(attr).equals(value)) {
                            return child;
                        }
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[38]);
        }
    }

    /**
     * Search the children for the first instance of an element with an attribute value.
     */
    static Element getFirstChildWithAttr(Element e, String tagname, String attr, int value) {
        return getFirstChildWithAttr(e, tagname, attr, Integer.toString(value));
    }

    /**
     * Search the children for the first instance of an element with a given value.
     */
    static Element getFirstWithValue(Element e, String tagname, String value) {
        try {
            if (useXalan) {
                StringBuffer sb = new StringBuffer(strings[9]);
                sb.append(tagname);
                sb.append(strings[64]);
                sb.append(value);
                sb.append(strings[39]);
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, sb.toString());
            } else {
                NodeList nl = e.getElementsByTagName(tagname);
                for (int i=0, size=nl.getLength(); i<size; ++i) {
                    Element child = (Element)nl.item(i);
                    if (getText(child).equals(value)) {
                        return child;
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[65]);
        }
    }

    /**
     * Search the children for the first instance of an element with a given value.
     */
    static Element getFirstWithValue(Element e, String tagname, int value) {
        return getFirstWithValue(e, tagname, Integer.toString(value));
    }

    /**
     * Search the children for the first instance of an element with a given value.
     * NOTE: A short is converted to its actual value, not to its unsigned form.
     */
    static Element getFirstWithValue(Element e, String tagname, short value) {
        return getFirstWithValue(e, tagname, Short.toString(value));
    }

    /**
     * Search the children for the first instance of an element with a value.
     */
    static Element getFirstChildWithValue(Element e, String tagname, String value) {
        try {
            if (useXalan) {
                StringBuffer sb = new StringBuffer(tagname);
                sb.append(strings[68]);
                sb.append(value);
                sb.append(strings[39]);
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(e, sb.toString());
            } else {
                NodeList nl = e.getChildNodes();
                for (int i=0, size=nl.getLength(); i<size; ++i) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element child = (Element)nl.item(i);
                        if (child.getTagName().equals(tagname) && getText(child).equals(value)) {
                            return child;
                        }
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[38]);
        }
    }

    /**
     * Search the children for the first instance of an element with a given value.
     */
    static Element getFirstChildWithValue(Element e, String tagname, int value) {
        return getFirstChildWithValue(e, tagname, Integer.toString(value));
    }

    /**
     * Search the children for the first instance of an element with a given value.
     * NOTE: A short is converted to its actual value, not to its unsigned form.
     */
    static Element getFirstChildWithValue(Element e, String tagname, short value) {
        return getFirstChildWithValue(e, tagname, Short.toString(value));
    }

    /**
     * Check for single child with a particular tag name.
     */
    static Element getOneChild(Element e, String tagname) {
        try {
            NodeList nl = e.getChildNodes();
            Element child = null;
            int outer = 0;
            int inner = 0;
            for (int i=0, size=nl.getLength(); i<size; ++i) {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    ++outer;
                    child = (Element)n;
                    if (child.getTagName().equals(tagname)) {
                        ++inner;
                    } else {
                        child = null;
                    }
                }
            }
            if (inner == 1 && outer == inner) {
                return child;
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[46]);
        }
    }

    /**
     * Search the children for an instance of an element with an attribute.
     */
    static Element[] getAllWithAttr(Element e, String tagname, String attr, String value) {
        try {
            Element[] elem = null;

            NodeIterator i = ((DocumentTraversal)e.getOwnerDocument()).createNodeIterator
                (e, NodeFilter.SHOW_ELEMENT, new ElemAttrFilter(tagname, attr, value), true);
            ArrayList<Object> matches = new ArrayList<Object>();
            int found = 0;
            Element search;
            while ((search = (Element)i.nextNode()) != null) {
                matches.add(search);
                ++found;
            }
            elem = new Element[found];
            for (int ii=0,size=elem.length; ii<size; ++ii) {
                elem[ii] = (Element)matches.get(ii);
            }

            return elem;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[47]);
        }
    }

    /**
     * Return the next sibling which is an element.
     */
    static Element nextElementSibling(Node n) {
        try {
            if (useXalan) {
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(n, strings[97]);
            } else {
                Node s = n.getNextSibling();
                while (s != null) {
                //not tail recursion
                    if (s.getNodeType() == Node.ELEMENT_NODE) {
                        return (Element)s;
                    }
                    s = s.getNextSibling();
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[98]);
        }
    }

    /**
     * Return the previous sibling which is an element.
     */
    static Element previousElementSibling(Node n) {
        try {
            if (useXalan) {
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(n, strings[45]);
            } else {
                Node s = n.getPreviousSibling();
                while (s != null) {
                // not tail recursion
                    if (s.getNodeType() == Node.ELEMENT_NODE) {
                        return (Element)s;
                    }
                    s = s.getPreviousSibling();
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[44]);
        }
    }

    /**
     * Instead of adding every notation, first search for existing tags
     * and merge with those of the same type.
     *
     * @param target notations node of target
     * @param source notations node of source
     */
    static void addNotations(Element target, Element source) {
      try {
        Element tgt = getFirstOfAll(target, strings[106]);
        if (tgt != null) {
            Element parent = getFirstOfAll(tgt, strings[100]);
            if (parent == null) {
                parent = getFirstOfAll(tgt, strings[101]);
                if (parent == null) {
                    parent = getFirstOfAll(source, strings[100]);
                    if (parent == null) {
                        parent = getFirstOfAll(source, strings[101]);
                    }
                }
            }
            if (parent != null) {
                tgt = null;
            }
        }

        if (tgt == null) {
            // if none exist, insert the whole source
            target.insertBefore(source, getFirstOfAll(target, strings[104]));
        } else {
            NodeList nl = source.getChildNodes();
            for (int i=0,size=nl.getLength(); i<size; ++i) {
                Node n = nl.item(i);
                String tag = "";
                Element e = null;
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    e = (Element)n;
                    tag = e.getTagName();
                }

                if ( tag.equals(strings[105])
                  || tag.equals(strings[102])
                  || tag.equals(strings[103])  ) {
                    Element ref = getFirstOfAll(tgt, tag);
                    if (ref != null && tag.equals(strings[103]) ) {
                        Element nested = getFirstOfAll(ref, strings[107]);
                        if (nested == null && e != null) {
                            nested = getFirstOfAll(e, strings[107]);
                        }
                        if (nested != null) {
                            // keep separate instead of merging
                            ref = null;
                        }
                    }

                    if (ref == null) {
                        // add as a new sibling node
                        tgt.appendChild(n.cloneNode(true));
                    } else {
                        // add children nodes to existing tag
                        NodeList nl2 = n.getChildNodes();
                        for (int ii=0, size2=nl2.getLength(); ii<size2; ++ii) {
                            ref.appendChild(nl2.item(ii).cloneNode(true));
                        }
                    }
                } else {
                    // append all others
                    tgt.appendChild(n.cloneNode(true));
                }
            }
        }
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[99]);
      }
    }

    /**
     * Append a duration element holding the given value.
     */
    static void appendDuration(Element pBackupOrForward, int _duration) {
      try {
        if (pBackupOrForward == null) {
            return;
        }
        pBackupOrForward.appendChild(createTextElement(pBackupOrForward.getOwnerDocument(), strings[10], _duration));
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[12]);
      }
    }

    /**
     * Return the duration of a backup or forward element.
     * @return duration if positive, or 0 if the duration was not positive or not found
     */
    static int getDuration(Element pBackupOrForward) {
      try {
        if (pBackupOrForward == null) {
            return 0;
        }
        Element dur_= getFirstChild(pBackupOrForward, strings[10]);
        if (dur_ == null) {
            return 0;
        }
        int d = getIntText(dur_);
        return (d > 0) ? d : 0;
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[11]);
      }
    }

    /**
     * Append a voice element.
     */
    static void appendVoice(Element pElement, int _voice) {
      try {
        if (pElement == null) {
            return;
        }
        pElement.appendChild(createTextElement(pElement.getOwnerDocument(), strings[29], _voice));
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[28]);
      }
    }

    /**
     * Append a staff element if the staff number is positive.
     */
    static void appendStaff(Element pElement, int _staff) {
      try {
        if (pElement == null) {
            return;
        }
        if (_staff > 0) {
            pElement.appendChild(createTextElement(pElement.getOwnerDocument(), strings[83], _staff));
        }
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[84]);
      }
    }

    /**
     * Append a backup element with the given duration.
     */
    static void appendBackup(Element pElement, int _backup) {
      try {
        if (pElement == null) {
            return;
        }
        Element bak = pElement.getOwnerDocument().createElement(strings[56]);
        DomTools.appendDuration(bak, _backup);
        pElement.appendChild(bak);
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[55]);
      }
    }

    /**
     * Append a forward element with the given duration.
     */
    static void appendForward(Element pElement, int _forward) {
      try {
        if (pElement == null) {
            return;
        }
        Element frwd = pElement.getOwnerDocument().createElement(strings[6]);
        DomTools.appendDuration(frwd, _forward);
        pElement.appendChild(frwd);
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[27]);
      }
    }

    /**
     * Append a forward element with the given duration and voice.
     */
    static void appendForward(Element pElement, int _forward, int _voice) {
      try {
        if (pElement == null) {
            return;
        }
        Element frwd = pElement.getOwnerDocument().createElement(strings[6]);
        DomTools.appendDuration(frwd, _forward);
        DomTools.appendVoice(frwd, _voice);
        pElement.appendChild(frwd);
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[27]);
      }
    }

    /**
     * Create a transposition element.
     * @param doc context of creation
     * @param diatonic diatonic steps
     * @param chromatic chromatic steps
     * @param octave octave change
     * @param always true to write the octave value even when it is 0
     */
    static Element createTranspose(Document doc, int diatonic, int chromatic, int octave, boolean always) {
        try {
            Element trans = doc.createElement(strings[17]);
            trans.appendChild(createTextElement(doc, strings[31], diatonic));
            trans.appendChild(createTextElement(doc, strings[33], chromatic));
            if (octave != 0 || always) {
                trans.appendChild(createTextElement(doc, strings[30], octave));
            }
            return trans;
        } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[32]);
      }
    }

    /**
     * Get the insert position for a new clef.
     *
     * @param measureElem measure containing a new clef
     * @return first matching descendant, or null
     */
    static Element getClefInsertPoint(Element measureElem) {
        try {
            if (measureElem == null) {
                return null;
            }
            if (useXalan) {
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(measureElem, strings[20]);
            } else {
                NodeList childList = measureElem.getElementsByTagName("");
                for (int iii=0, len=childList.getLength(); iii<len; ++iii) {
                    Element e = (Element)childList.item(iii);
                    String tag = e.getTagName();
                    if (tag.equals(strings[21])
                        || tag.equals(strings[17])
                        || tag.equals(strings[19])
                        || tag.equals(strings[18])
                    ) {
                        return e;
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[16]);
        }
    }

    /**
     * Get the insert position for an inserted direction.
     */
    static Element getDirectionInsertPoint(Element measureElem) {
        try {
            if (measureElem == null) {
                return null;
            }
            if (useXalan) {
                return (Element)org.apache.xpath.XPathAPI.selectSingleNode(measureElem, strings[3]);
            } else {
                NodeList nl = measureElem.getChildNodes();
                for (int i=0, size=nl.getLength(); i<size; ++i) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element child = (Element)nl.item(i);
                        String tag = child.getTagName();
                        if (tag.equals(strings[5]) || tag.equals(strings[6])) {
                            return child;
                        }
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[4]);
        }
    }

    /** Get the insert position for new staff details. */
    static Element getStaffDetailsInsertPoint(Element measureElem) {
        try {
            if (measureElem == null) {
                return null;
            }

            if (useXalan) {
                return (Element) org.apache.xpath.XPathAPI.selectSingleNode(measureElem, strings[93]);
            }

            NodeList childList = measureElem.getElementsByTagName("");
            for (int iii=0, len=childList.getLength(); iii<len; ++iii) {
                Element e = (Element)childList.item(iii);
                String tag = e.getTagName();
                if (tag.equals(strings[17])
                    || tag.equals(strings[19])
                    || tag.equals(strings[18])
                )
                {
                    return e;
                }
            }
            return null;
        }
        catch (Exception ex)
        {
            throw new DoletRuntimeException(ex, strings[94]);
        }
    }

    /**
     * Insert an offset element into a direction.
     *
     * @param directionElem element to receive the offset
     */
    static void insertOffset(Element directionElem, int offset, boolean global, PartToXml part) {
        try {
            if (directionElem == null) {
                return;
            }

            Element off = createTextElement(directionElem.getOwnerDocument(), strings[54], offset);
            if (global) {
                off.setAttribute(strings[53], strings[51]);
            }

            if (directionElem.getTagName().equals(strings[49])) {
                if (useXalan) {
                    Element anchor = (Element)org.apache.xpath.XPathAPI.selectSingleNode(directionElem, strings[50]);
                    directionElem.insertBefore(off, anchor);
                } else {
                    NodeList nl = directionElem.getElementsByTagName(strings[0]);
                    if (nl.getLength() > 0) {
                    // after the last matching descendant
                        directionElem.insertBefore(off, ((Element)nl.item(nl.getLength()-1)).getNextSibling());
                    } else {
                        directionElem.insertBefore(off, directionElem.getFirstChild());
                    }
                }
            }
            part.setAnyOffset(true);
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[52]);
        }
    }

    /**
     * Set the placement of an element.
     * @param directionElem element to change
     * @param placement placement text
     */
    static void setPlacement(Element directionElem, String placement) {
        try {
            if (directionElem == null) {
                return;
            }

            if (directionElem.getTagName().equals(strings[92])) {
                if (placement.equals(strings[89])) {
                    directionElem.setAttribute(strings[86], strings[90]);
                    return;
                }
                if (placement.equals(strings[85])) {
                    directionElem.setAttribute(strings[86], strings[87]);
                }
                return;
            }

            if (placement.length() > 0) {
                directionElem.setAttribute(strings[88], placement);
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[91]);
        }
    }

    /**
     * Check whether a direction has a child carrying any of the repeat sound attributes.
     * @param directionElem direction to check
     * @return true if such an attribute was found, otherwise false
     */
    static boolean hasRepeatSound(Element directionElem) {
        try {
            if (directionElem == null) {
                return false;
            }
            if (useXalan) {
                Element snd = (Element)org.apache.xpath.XPathAPI.selectSingleNode(directionElem, strings[71]);
                return (snd != null);
            } else {
                Element snd = getFirstChild(directionElem, strings[53]);
                if (snd != null) {
                    NamedNodeMap atts = snd.getAttributes();
                    for (int i=0, len=atts.getLength(); i<len; ++i) {
                        Attr attr = (Attr)atts.item(i);
                        if (repeatSoundAttributes.contains(attr.getName())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[70]);
        }
    }

    /**
     * Count the number of element nodes under the direction types.
     *
     * @param direction direction node to search
     * @return number of direction types below this direction
     */
    static int getDirectionTypeChildCount(Element direction) {
      try {
        int nodeCount = 0;
        NodeList typeList = direction.getElementsByTagName(strings[0]);
        for (int iii=0, mmm=typeList.getLength(); iii<mmm; ++iii) {
            NodeList elemList = typeList.item(iii).getChildNodes();
            for (int ii=0, len=elemList.getLength(); ii<len; ++ii) {
                Node e = elemList.item(ii);
                if (e.getNodeType() == Node.ELEMENT_NODE) {
                // skip white space
                    ++nodeCount;
                }
            }
        }
        return nodeCount;
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[41]);
      }
    }

    /**
     * Attempt to write the position of the first element in each
     * direction type.
     *
     * @param directionElem directive to get a position
     * @param _defaultX horizontal position
     * @param _defaultY vertical position
     * @param measureRepeat selects the horizontal attribute and always writes it
     */
    static void addDirectionPosition
        (Element directionElem, int _defaultX, int _defaultY, boolean measureRepeat)
    {
      try {
        if (directionElem == null) {
            return;
        }
        boolean writeX = measureRepeat || (Math.abs(_defaultX) > 2.5);
        String xAttribute = measureRepeat ? strings[79] : strings[35];

        NodeList typeList = directionElem.getElementsByTagName(strings[0]);
        boolean addedX=false, addedY=false;
        for (int iii=0, mmm=typeList.getLength(); iii<mmm; ++iii) {
            NodeList elemList = typeList.item(iii).getChildNodes();
            for (int ii=0, len=elemList.getLength(); ii<len; ++ii) {
                Node n = elemList.item(ii);
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                // skip non element nodes
                    continue;
                }
                Element elem = (Element)n;
                if (!addedX && writeX) {
                    elem.setAttribute(xAttribute, Integer.toString(_defaultX));
                    addedX = true;
                }

                if (addedY || elem.hasAttribute(strings[78])) {
                    break;
                }
                elem.setAttribute(strings[78], Integer.toString(_defaultY));
                addedY = true;
                break;
            }
        }
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[80]);
      }
    }

    /**
     * Attempt to write the horizontal position of the first element
     * under a direction type.
     *
     * @param directionElem directive to get a position
     * @param _defaultX horizontal position
     */
    static void addDirectionXPosition(Element directionElem, int _defaultX) {
      try {
        if (directionElem == null) {
            return; // no impact
        }
        if (Math.abs(_defaultX) > 2.5) {
            NodeList typeList = directionElem.getElementsByTagName(strings[0]);
            for (int iii=0, mmm=typeList.getLength(); iii<mmm; ++iii) {
                NodeList elemList = typeList.item(iii).getChildNodes();
                for (int ii=0, len=elemList.getLength(); ii<len; ++ii) {
                    Node n = elemList.item(ii);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element)n;
                        elem.setAttribute(strings[35], Integer.toString(_defaultX));
                        return;
                    }
                }
            }
        }
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[36]);
      }
    }

    /**
     * Attempt to write the vertical position of the first element
     * under a direction type which does not have one yet.
     *
     * @param directionElem directive to get a position
     * @param _defaultY vertical position
     */
    static void addDirectionYPosition(Element directionElem, int _defaultY) {
      try {
        if (directionElem == null) {
            return; // no impact
        }

        if (Math.abs(_defaultY) > 5) {
            NodeList typeList = directionElem.getElementsByTagName(strings[0]);
            for (int iii=0, mmm=typeList.getLength(); iii<mmm; ++iii) {
                NodeList elemList = typeList.item(iii).getChildNodes();
                for (int ii=0, len=elemList.getLength(); ii<len; ++ii) {
                    Node n = elemList.item(ii);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element)n;
                        if (!elem.hasAttribute(strings[2])) {
                            elem.setAttribute(strings[2], Integer.toString(_defaultY));
                            return;
                        }
                    }
                }
            }
        }
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[1]);
      }
    }

   /**
    * Add a position value for a given attribute.
    */
    private static void addPositionFromEvpus(Element e, String attr, double evpus, int min) {
      try {
        if (e == null) {
            return; // no impact
        }
        if (Math.abs(evpus) >= min) {
            e.setAttribute(attr, Long.toString(Math.round(evpus / Position.defaultEvpuFactor)));
        }
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[72]);
      }
    }

    static void addDefaultX(Element e, double evpus) {
        addPositionFromEvpus(e, strings[79], evpus, 0);
    }

    static void addDefaultY(Element e, double evpus) {
        addPositionFromEvpus(e, strings[78], evpus, 0);
    }

    static void addEndLength(Element e, double evpus) {
        addPositionFromEvpus(e, strings[110], evpus, 0);
    }

    /**
     * Filter out vary small values of relative position.
     */
    static void addRelativeX(Element e, double evpus, int min) {
        addPositionFromEvpus(e, strings[35], evpus, min);
    }

    /**
     * Filter out vary small values of relative position.
     */
    static void addRelativeX(Element e, double evpus) {
        addPositionFromEvpus(e, strings[35], evpus, 12);
    }

    /**
     * Filter out vary small values of relative position.
     */
    static void addRelativeY(Element e, double evpus, int min) {
        addPositionFromEvpus(e, strings[2], evpus, min);
    }

    /**
     * Filter out vary small values of relative position.
     */
    static void addRelativeY(Element e, double evpus) {
        addPositionFromEvpus(e, strings[2], evpus, 12);
    }

    static void addBezierX(Element e, double evpus) {
        addPositionFromEvpus(e, strings[111], evpus, 0);
    }

    static void addBezierY(Element e, double evpus) {
        addPositionFromEvpus(e, strings[15], evpus, 0);
    }

    static void addBezierX2(Element e, double evpus) {
        addPositionFromEvpus(e, strings[34], evpus, 0);
    }

    static void addBezierY2(Element e, double evpus) {
        addPositionFromEvpus(e, strings[63], evpus, 0);
    }

    /**
     * Add the fontsize attribute.
     *
     * @param e element to receive the attribute
     * @param _size font size
     * @param efx effect flags
     * @param global true to also apply the system scaling factor
     */
    static void addFontSize(Element e, short _size, short efx, boolean global) {
      try {
        if (e == null) {
            return;
        }

        if (Efx.isAbsolute(efx)) {
            e.setAttribute(strings[43], Integer.toString(_size));
            return;
        }

        double size = _size * Position.getPageScalingFactor();

        if (global) {
            size = size * Position.getSystemScalingFactor();
        }

        // quarter fractions keep two digits, everything else one
        double dec = size - (int)size;
        if (Math.abs(dec-.25)<1e-07 || Math.abs(dec-.75)<1e-07) {
            formatter.setMaximumFractionDigits(2);
        } else {
            formatter.setMaximumFractionDigits(1);
        }

        e.setAttribute(strings[43], formatter.format(size));

      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[69]);
      }
    }

    /**
     * Set the letter spacing attribute from a value given in thousandths.
     */
    static void addLetterSpacing(Element e, int val) {
        try {
        double ratio = val / 1000.0;
            formatter.setMaximumFractionDigits(2);
            e.setAttribute(strings[81], formatter.format(ratio));
        } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[82]);
        }
    }

    /**
     * Scale existing font sizes.
     *
     * @param e element containing fontsize results
     */
    static void scaleFontSize(Element e, double scaler) {
      try {
        if (e == null) {
            return;
        }

        Element[] elemArray = getAllWithAttr(e, "", strings[43], "");
        for (int i=0, len=elemArray.length; i<len; ++i) {
            Element e2 = elemArray[i];
            String fstring = e2.getAttribute(strings[43]);

            double size = 0;
            try {
                size = Double.parseDouble(fstring);
                size = size * scaler;
            } catch (NumberFormatException ex) {
                continue;
            }

            double dec = size - (int)size;
            if (Math.abs(dec-.25)<1e-07 || Math.abs(dec-.75)<1e-07) {
                formatter.setMaximumFractionDigits(2);
            } else {
                formatter.setMaximumFractionDigits(1);
            }
            fstring = formatter.format(size);
            e2.setAttribute(strings[43], fstring);
        }
      } catch (Exception ex) {
          throw new DoletRuntimeException(ex, strings[42]);
      }
    }

    private static char[] DECODE(String str) {
        char[] chars = str.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);

        // a single character carries an extra mask
        chars[0] ^= 0x22;
        return chars;
    }

    private static String DECODE(char[] chars) {
        // character-wise XOR with a five-key cycle
        int i = 0;
        if (chars.length > 0) do {
            int modVal;
            switch (i % 5) {
                case 0: modVal=0x06; break;
                case 1: modVal=0x68; break;
                case 2: modVal=0x4A; break;
                case 3: modVal=9; break;
                default: modVal=0x22; break;
            }
            chars[i] = (char)(chars[i] ^ modVal);
            i++;
        } while (i < chars.length);

        return (new String(chars)).intern();
    }
}
