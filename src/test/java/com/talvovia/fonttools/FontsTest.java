/*
 * Checks the font tables: how an unknown font name becomes a generic music, text, percussion or
 * music text font, and how characters, names, parent elements and noteheads map both ways. A font
 * looked up by name is kept, so a second lookup returns the same object.
 */
package com.talvovia.fonttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FontsTest {

	@Test
	public void anUnknownFontIsTheGenericMusicFontOrATextFont() {
		FinaleFont music = FinaleFont.findFont("Unlisted Font", true);
		assertEquals(GenericMusicFont.class, music.getClass());
		// The generic music font made for the name is kept, so getFont and hasFont find it
		// afterwards.
		assertSame(music, MusicFont.getFont("Unlisted Font"));
		assertTrue(MusicFont.hasFont("Unlisted Font"));

		FinaleFont text = FinaleFont.findFont("Unlisted Font", false);
		assertEquals(TextFont.class, text.getClass());
		assertSame(text, TextFont.getFont("Unlisted Font"));
		assertSame(text, FinaleFont.findFont("Unlisted Font", false));
		// A text font names the Unicode sharp sign, which the generic music font below does not.
		assertEquals("sharp", text.getName('\u266F'));
	}

	@Test
	public void musicCharactersAndTheirNamesGoBothWays() {
		MusicFont font = MusicFont.getGeneric();
		assertEquals('#', font.getSymbol("sharp"));
		// Each named character also gives the parent element it belongs under.
		assertEquals("accidental-mark", font.getParent('#'));
		assertEquals("fermata inverted", font.getName('u'));
		assertEquals("notations", font.getParent('u'));
		assertEquals((char) 184, font.getSymbol("ppp"));
		// two characters share a name: the first defined is the one the name gives back
		assertEquals("r", font.getName((char) 142));
		assertEquals('r', font.getSymbol("r"));
		assertFalse(font.hasName('\u266F'));
		assertFalse(font.hasSymbol("no such symbol"));
		// An unknown name gives character 0.
		assertEquals(0, font.getSymbol("no such symbol"));
	}

	@Test
	public void noteheadsGiveTheirClosedAndOpenCharacters() {
		FinaleFont font = MusicFont.getGeneric();
		assertEquals(207, font.getNotehead("normal", true));
		assertEquals(250, font.getNotehead("normal", false));
		assertEquals("normal", font.getNoteheadName('w'));
		// 'w' is the open normal head, so its filled state is "no".
		assertEquals("no", font.getNoteheadFilled('w'));
		// a head with no filled state is both the closed and the open one
		assertEquals(192, font.getNoteheadClosed("x"));
		assertEquals(192, font.getNoteheadOpen("x"));
		// Such a head's filled state is empty.
		assertEquals("", font.getNoteheadFilled((char) 192));
		// percussion fonts keep the noteheads but name no other character
		FinaleFont perc = PercussionFont.getFont("Unlisted Percussion");
		assertEquals(226, perc.getNotehead("diamond", true));
		assertFalse(perc.hasName('#'));
	}

	@Test
	public void metronomeTextFontNamesItsNotesAndDigits() {
		MusicTextFont font = MusicTextFont.getFont("Unlisted Music Text");
		assertEquals('q', font.getSymbol("quarter"));
		assertEquals('k', font.getSymbol("beat-unit-dot"));
		// Digits have names, but a letter such as 'M' does not.
		assertTrue(font.hasName('7'));
		assertFalse(font.hasName('M'));
	}
}
