package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * One degree of a MusicXML harmony: a chord step (degree-value) added to the
 * kind, altered or taken away (degree-type add, alter or subtract), raised or
 * lowered by half steps (degree-alter).
 * Degrees sort by their value, then their type, then their alteration.
 */
final class Degree implements Comparable<Degree> {

	private static final String DEGREE_VALUE = "degree-value";
	private static final String DEGREE_ALTER = "degree-alter";
	private static final String DEGREE_TYPE = "degree-type";
	private static final String PRINT_OBJECT = "print-object";
	private static final String PLUS_MINUS = "plus-minus";
	private static final String TEXT = "text";
	private static final String NO = "no";
	private static final String YES = "yes";
	private static final String ADD = "add";
	private static final String SUBTRACT = "subtract";

	/** The chord step (3, 5, 7, 9, ...). */
	private final int value;
	/** Half steps up (positive) or down (negative). */
	private final int alter;
	/** add, alter or subtract. */
	private final String type;
	/** Whether the degree is printed. */
	private final boolean printObject;
	/** Whether the alteration is shown as + and - rather than # and b. */
	private final boolean plusMinus;
	/** The text that shows the type; null where the harmony gives none. */
	private final String typeText;
	/** The text that shows the value; null where the harmony gives none. */
	private final String valueText;

	private Degree(final int value, final int alter, final String type, final boolean printObject,
			final boolean plusMinus, final String typeText, final String valueText)
	{
		this.value = value;
		this.alter = alter;
		this.type = type;
		this.printObject = printObject;
		this.plusMinus = plusMinus;
		this.typeText = typeText;
		this.valueText = valueText;
	}

	/**
	 * Reads a MusicXML degree element. A missing or empty type counts as add.
	 *
	 * @param degree The degree element.
	 * @return The degree.
	 */
	public static Degree fromXml(final Element degree)
	{
		final Element valueEl = DomTools.getFirstChild(degree, DEGREE_VALUE, true);
		final Element alterEl = DomTools.getFirstChild(degree, DEGREE_ALTER, true);
		final Element typeEl = DomTools.getFirstChild(degree, DEGREE_TYPE, true);
		String type = DomTools.getText(typeEl).trim();
		// A missing or blank type reads as add.
		if (type.length() == 0)
			type = ADD;
		// Any print-object value but "no" prints; hasAttribute tells an absent text, null, from an
		// empty one, which is kept and shows nothing.
		return new Degree(DomTools.getIntText(valueEl), DomTools.getIntText(alterEl), type,
				!NO.equals(degree.getAttribute(PRINT_OBJECT)),
				alterEl != null && YES.equals(alterEl.getAttribute(PLUS_MINUS)),
				typeEl != null && typeEl.hasAttribute(TEXT) ? typeEl.getAttribute(TEXT) : null,
				valueEl != null && valueEl.hasAttribute(TEXT) ? valueEl.getAttribute(TEXT) : null);
	}

	/**
	 * @return Whether the degree is printed.
	 */
	public boolean isPrintObject()
	{
		return this.printObject;
	}

	/**
	 * The degree as a chord suffix writes it: the type's word (the type's text
	 * where the harmony gives one; else "add" for an unaltered added step,
	 * "no" for a subtracted one, none otherwise), the alteration (b or #, - or
	 * + with plus-minus, once per half step) and the value (its text where
	 * the harmony gives one), e.g. add9, b9, #11, no3.
	 *
	 * @return Suffix spelling of the degree.
	 */
	public String toSuffixString()
	{
		final StringBuffer sb = new StringBuffer();
		// A type text is used as it is, even an empty one, instead of any word.
		if (this.typeText != null)
			sb.append(this.typeText);
		else if (this.type.equals(SUBTRACT))
			sb.append(NO);
		else if (this.type.equals(ADD) && this.alter == 0)
			sb.append(ADD);
		// A subtracted degree shows no alteration.
		if (!this.type.equals(SUBTRACT))
		{
			final char sign;
			// At alteration 0 the sign is never written, since the loop below runs no times.
			if (this.alter > 0)
				sign = this.plusMinus ? '+' : '#';
			else
				sign = this.plusMinus ? '-' : 'b';
			// One sign per half step: alteration -2 on value 9 with no type text gives "bb9"; an
			// added 11 with alteration 1 gives "#11", with no "add".
			for (int i = Math.abs(this.alter); i > 0; i--)
				sb.append(sign);
		}
		// A value text replaces the number.
		sb.append(this.valueText != null ? this.valueText : Integer.toString(this.value));
		return sb.toString();
	}

	/**
	 * The degree as a chord name holds it: type-value-alter, e.g. add-9--1.
	 */
	public String toString()
	{
		// Add, value 9, alteration -1 gives "add-9--1".
		return this.type + "-" + this.value + "-" + this.alter;
	}

	public int compareTo(final Degree other)
	{
		// Only the value, type and alteration are compared, so degrees differing only in printing
		// or texts compare equal.
		if (this.value != other.value)
			return this.value < other.value ? -1 : 1;
		// Types sort by their strings: add, then alter, then subtract.
		final int byType = this.type.compareTo(other.type);
		if (byType != 0)
			return byType;
		return this.alter < other.alter ? -1 : (this.alter == other.alter ? 0 : 1);
	}
}
