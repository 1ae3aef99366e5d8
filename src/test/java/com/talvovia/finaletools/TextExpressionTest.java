/*
 * Checks that TextExpression.addDirection stores a text expression and that load finds its text
 * again: through a TextBlock record in FIN_2K8 documents, and as raw text in FIN_2K ones. add()
 * stores each expression with the same font, size and encoding, so later loads can be compared
 * against them.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextExpressionTest {

	/**
	 * Adds an expression of size 14 in font 3 with MacRoman encoding; an add that is refused or a
	 * cmper not above 0 fails the test.
	 */
	private static TextExpression add(Pdk fx, Version version, String text, String justify, String enclosure) {
		TextExpression expr = new TextExpression(fx, version);
		expr.setText(text);
		expr.setSizeFont(SizeFont.set((short) 14, (short) 3));
		assertTrue(expr.addDirection("MacRoman", null, enclosure, justify, (short) 64));
		assertTrue(expr.getCmper() > 0);
		return expr;
	}

	@Test
	public void textIsFoundThroughTheTextBlockFrom2004() {
		Pdk fx = new Pdk();
		// Two adds in one Pdk get different numbers.
		short first = add(fx, Version.FIN_2K8, "^fontTxt(Times)dolce", "center", "square").getCmper();
		short second = add(fx, Version.FIN_2K8, "rit.", "right", "none").getCmper();
		assertTrue(first != second);

		TextExpression expr = new TextExpression(fx, Version.FIN_2K8);
		assertTrue(expr.load(first));
		assertEquals("^fontTxt(Times)dolce", expr.getText());
		assertEquals("MacRoman", expr.getEncoding());
		// "center" gives a measure alignment of 1, and "right" below gives a note alignment of 2;
		// only "square" makes a new enclosure, stored under the expression's own number.
		assertEquals(1, expr.getMeasExprAlign());
		assertTrue(expr.isNewEnclosure());
		TextBlock block = new TextBlock(fx, Version.FIN_2K8);
		assertTrue(block.load(expr.getTextIDKey()));
		// The mask compares the tag as an unsigned 16-bit value.
		assertEquals(Extag.TX_TEXT_EXPRESSION.getValue() & 0xFFFF, block.getTextTag());
		TextExpEnclosure enclosure = new TextExpEnclosure(fx);
		assertTrue(enclosure.load(first));
		assertEquals(1, enclosure.getEnclosure().getSides());
		assertTrue(enclosure.getEnclosure().isEqualAspect());

		assertTrue(expr.load(second));
		assertEquals("rit.", expr.getText());
		assertEquals(2, expr.getNoteExprAlign());
		assertFalse(expr.isNewEnclosure());
	}

	@Test
	public void textIsTheExpressionRawTextBefore2004() {
		Pdk fx = new Pdk();
		add(fx, Version.FIN_2K, "cresc.", "left", "none");
		short cmper = add(fx, Version.FIN_2K, "dim.", "left", "none").getCmper();
		TextExpression expr = new TextExpression(fx, Version.FIN_2K);
		assertTrue(expr.load(cmper));
		RawText raw = new RawText(fx, Version.FIN_2K, Extag.TX_TEXT_EXPRESSION);
		assertTrue(raw.load(expr.getTextIDKey()));
		assertEquals("dim.", raw.getText());
		// The text is also the raw text stored under TX_TEXT_EXPRESSION at the text id key, and
		// font 3 and size 14 come back from SizeFont.set(14, 3).
		assertEquals("dim.", expr.getText());
		assertEquals(3, expr.getFont());
		assertEquals(14, expr.getSize());
	}
}
