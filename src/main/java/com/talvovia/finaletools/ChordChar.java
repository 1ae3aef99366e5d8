/*
 * Maps a character code in a named music font to a Unicode string using two lookups: the font name
 * picks one of seven per-font IntStringHashMap tables held in fontNameMap, then the character,
 * widened to int, picks the entry in that table. The tables and the map are static and are filled
 * once by the static initializer during class initialization, which the JVM finishes before
 * fromFont can run. Font names and many table values are built by passing a literal through
 * scramble and then unscramble, two XOR transforms, so each stored string is the transformed form
 * of its literal. An unknown or null font name yields the empty string, and any exception raised
 * during lookup is rethrown inside a DoletRuntimeException that carries errorMessage.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntStringHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * <class>ChordChar</class> provides a single static function <method>fromFont</method> which maps a character in a given
 * font to the corresponding Unicode character; if the font is unknown, <method>fromFont</method> returns the
 * empty string.
 */

final class ChordChar {

    /**
     * Method <method>fromFont</method> takes a character in a given font and returns the corresponding Unicode
     * character as a String. <method>fromFont</method> returns the empty string if the font is not known.
     * @param midiChar  A character from a given font.
     * @param fontName  The font name for the parameter <parameter>midiChar</parameter>.
     * @return          The Unicode character string corresponding to <parameter>midiChar</parameter>, or the empty
     * string.
     */

    public static String fromFont(char midiChar, String fontName) {
        // Both lookups sit inside the try so that any exception they raise, including one from the
        // cast, reaches the single catch below.
        try {
            // The raw Map returns Object, so the cast is required; it succeeds because every value
            // put into fontNameMap is one of the seven IntStringHashMap tables. A null fontName is
            // allowed here: HashMap permits looking up a null key, and because every stored key
            // comes from unscramble, which returns a non-null String, that lookup finds nothing
            // and gives null.
            IntStringHashMap map = (IntStringHashMap)fontNameMap.get(fontName);
            // An unknown font name, including null, gives the empty string rather than an
            // exception. Matching uses String.equals, so it is exact and case-sensitive.
            if(map == null) return "";
            // midiChar widens from char to int to match the int keys used in the put calls. For
            // example, 'A' becomes 65, which is a key in jazzCordNames but in none of the other
            // six tables.
            return map.get(midiChar);
        }
        catch(Exception e) {
            // The original exception is kept as the cause. errorMessage is computed once, at class
            // initialization, so it costs nothing at throw time.
            throw new DoletRuntimeException(e, errorMessage);
        }
    }

    /**
     * There are seven tables, one per font, each keyed by int character codes. They must be
     * declared above the static block: fields and static blocks initialize in textual order, and a
     * static block may not read a static field declared later in the text, which would be an
     * illegal forward reference.
     */
    private static final IntStringHashMap  jazzCordNames     = new IntStringHashMap();
    private static final IntStringHashMap  maestroNames      = new IntStringHashMap();
    private static final IntStringHashMap  jazzNames         = new IntStringHashMap();
    private static final IntStringHashMap  petrucciNames     = new IntStringHashMap();
    private static final IntStringHashMap  engraverNames     = new IntStringHashMap();
    private static final IntStringHashMap  kousakuNames      = new IntStringHashMap();
    private static final IntStringHashMap  chaconneNames     = new IntStringHashMap();
    /**
     * Raw map from transformed font-name String to its table. It is written only in the static
     * block, during class initialization, which the JVM completes before other threads can use the
     * class; afterwards fromFont only reads it.
     */
    private static final Map               fontNameMap       = new HashMap();

    /**
     * Built with the same scramble/unscramble pair as the table values. The field is not final,
     * although nothing shown here assigns it again.
     */
    private static       String            errorMessage      = unscramble(scramble(""));

    static {
        // jazzCordNames has the widest key range: codes 33 through 254, with gaps at 36–44, 46,
        // 61, 63, 95, 123–130, 177, 178, 189, 196, 198, 202 and 228. Its entries mix plain
        // literals and strings passed through scramble and then unscramble.
        jazzCordNames.put( 33,   "");
        jazzCordNames.put( 34,   "");
        jazzCordNames.put( 35,   "");
        jazzCordNames.put( 45,   "");
        jazzCordNames.put( 47,   "");
        jazzCordNames.put( 48,   "");
        jazzCordNames.put( 49,   "");
        jazzCordNames.put( 50,   "");
        jazzCordNames.put( 51,   "");
        jazzCordNames.put( 52,   "");
        jazzCordNames.put( 53,   "");
        jazzCordNames.put( 54,   "");
        jazzCordNames.put( 55,   "");
        jazzCordNames.put( 56,   "");
        jazzCordNames.put( 57,   "");
        // For a one-character literal c, scramble XORs it with 57 and unscramble then XORs
        // position 0 with 115, so the stored char is c ^ 74 (57 ^ 115 = 74). For longer literals,
        // scramble returns the characters unchanged and only unscramble's positional masks apply.
        jazzCordNames.put( 58,   unscramble(scramble("")));
        jazzCordNames.put( 59,   unscramble(scramble("")));
        jazzCordNames.put( 60,   "");
        jazzCordNames.put( 62,   "");
        jazzCordNames.put( 64,   "");
        jazzCordNames.put( 65,   "");
        jazzCordNames.put( 66,   "");
        jazzCordNames.put( 67,   "");
        jazzCordNames.put( 68,   "");
        jazzCordNames.put( 69,   "");
        jazzCordNames.put( 70,   "");
        jazzCordNames.put( 71,   "");
        jazzCordNames.put( 72,   unscramble(scramble("")));
        jazzCordNames.put( 73,   unscramble(scramble("")));
        jazzCordNames.put( 74,   unscramble(scramble("")));
        jazzCordNames.put( 75,   unscramble(scramble("")));
        jazzCordNames.put( 76,   unscramble(scramble("")));
        jazzCordNames.put( 77,   unscramble(scramble("")));
        jazzCordNames.put( 78,   unscramble(scramble("")));
        jazzCordNames.put( 79,   unscramble(scramble("")));
        jazzCordNames.put( 80,   unscramble(scramble("")));
        jazzCordNames.put( 81,   unscramble(scramble("")));
        jazzCordNames.put( 82,   unscramble(scramble("")));
        jazzCordNames.put( 83,   unscramble(scramble("")));
        jazzCordNames.put( 84,   unscramble(scramble("")));
        jazzCordNames.put( 85,   unscramble(scramble("")));
        jazzCordNames.put( 86,   unscramble(scramble("")));
        jazzCordNames.put( 87,   unscramble(scramble("")));
        jazzCordNames.put( 88,   unscramble(scramble("")));
        jazzCordNames.put( 89,   unscramble(scramble("")));
        jazzCordNames.put( 90,   unscramble(scramble("")));
        jazzCordNames.put( 91,   unscramble(scramble("")));
        jazzCordNames.put( 92,   unscramble(scramble("")));
        jazzCordNames.put( 93,   unscramble(scramble("")));
        jazzCordNames.put( 94,   unscramble(scramble("")));
        jazzCordNames.put( 96,   unscramble(scramble("")));
        jazzCordNames.put( 97,   "");
        jazzCordNames.put( 98,   "");
        jazzCordNames.put( 99,   "");
        jazzCordNames.put(100,   "");
        jazzCordNames.put(101,   "");
        jazzCordNames.put(102,   "");
        jazzCordNames.put(103,   "");
        jazzCordNames.put(104,   "");
        jazzCordNames.put(105,   "");
        jazzCordNames.put(106,   "");
        jazzCordNames.put(107,   "");
        jazzCordNames.put(108,   "");
        jazzCordNames.put(109,   "");
        jazzCordNames.put(110,   "");
        jazzCordNames.put(111,   "");
        jazzCordNames.put(112,   "");
        jazzCordNames.put(113,   "");
        jazzCordNames.put(114,   "");
        jazzCordNames.put(115,   "");
        jazzCordNames.put(116,   "");
        jazzCordNames.put(117,   "");
        jazzCordNames.put(118,   "");
        jazzCordNames.put(119,   "");
        jazzCordNames.put(120,   "");
        jazzCordNames.put(121,   "");
        jazzCordNames.put(122,   "");
        jazzCordNames.put(131,   unscramble(scramble("")));
        jazzCordNames.put(132,   unscramble(scramble("")));
        jazzCordNames.put(133,   unscramble(scramble("")));
        jazzCordNames.put(134,   unscramble(scramble("")));
        jazzCordNames.put(135,   unscramble(scramble("")));
        jazzCordNames.put(136,   unscramble(scramble("")));
        jazzCordNames.put(137,   unscramble(scramble("")));
        jazzCordNames.put(138,   unscramble(scramble("")));
        jazzCordNames.put(139,   unscramble(scramble("")));
        jazzCordNames.put(140,   unscramble(scramble("")));
        jazzCordNames.put(141,   unscramble(scramble("")));
        jazzCordNames.put(142,   unscramble(scramble("")));
        jazzCordNames.put(143,   unscramble(scramble("")));
        jazzCordNames.put(144,   unscramble(scramble("")));
        jazzCordNames.put(145,   unscramble(scramble("")));
        jazzCordNames.put(146,   unscramble(scramble("")));
        jazzCordNames.put(147,   unscramble(scramble("")));
        jazzCordNames.put(148,   unscramble(scramble("")));
        jazzCordNames.put(149,   unscramble(scramble("")));
        jazzCordNames.put(150,   unscramble(scramble("")));
        jazzCordNames.put(151,   unscramble(scramble("")));
        jazzCordNames.put(152,   unscramble(scramble("")));
        jazzCordNames.put(153,   unscramble(scramble("")));
        jazzCordNames.put(154,   unscramble(scramble("")));
        jazzCordNames.put(155,   unscramble(scramble("")));
        jazzCordNames.put(156,   unscramble(scramble("")));
        jazzCordNames.put(157,   unscramble(scramble("")));
        jazzCordNames.put(158,   unscramble(scramble("")));
        jazzCordNames.put(159,   unscramble(scramble("")));
        jazzCordNames.put(160,   unscramble(scramble("")));
        jazzCordNames.put(161,   unscramble(scramble("")));
        jazzCordNames.put(162,   unscramble(scramble("")));
        jazzCordNames.put(163,   unscramble(scramble("")));
        jazzCordNames.put(164,   unscramble(scramble("")));
        jazzCordNames.put(165,   unscramble(scramble("")));
        jazzCordNames.put(166,   unscramble(scramble("")));
        jazzCordNames.put(167,   unscramble(scramble("")));
        jazzCordNames.put(168,   unscramble(scramble("")));
        jazzCordNames.put(169,   unscramble(scramble("")));
        jazzCordNames.put(170,   unscramble(scramble("")));
        jazzCordNames.put(171,   unscramble(scramble("")));
        jazzCordNames.put(172,   unscramble(scramble("")));
        jazzCordNames.put(173,   unscramble(scramble("")));
        jazzCordNames.put(174,   unscramble(scramble("")));
        jazzCordNames.put(175,   unscramble(scramble("")));
        jazzCordNames.put(176,   unscramble(scramble("")));
        jazzCordNames.put(179,   unscramble(scramble("")));
        jazzCordNames.put(180,   unscramble(scramble("")));
        jazzCordNames.put(181,   "");
        jazzCordNames.put(182,   unscramble(scramble("")));
        jazzCordNames.put(183,   unscramble(scramble("")));
        jazzCordNames.put(184,   unscramble(scramble("")));
        jazzCordNames.put(185,   unscramble(scramble("")));
        jazzCordNames.put(186,   unscramble(scramble("")));
        jazzCordNames.put(187,   "");
        jazzCordNames.put(188,   unscramble(scramble("")));
        jazzCordNames.put(190,   unscramble(scramble("")));
        jazzCordNames.put(191,   unscramble(scramble("")));
        jazzCordNames.put(192,   unscramble(scramble("")));
        jazzCordNames.put(193,   unscramble(scramble("")));
        jazzCordNames.put(194,   unscramble(scramble("")));
        jazzCordNames.put(195,   unscramble(scramble("")));
        jazzCordNames.put(197,   unscramble(scramble("")));
        jazzCordNames.put(199,   unscramble(scramble("")));
        jazzCordNames.put(200,   unscramble(scramble("")));
        jazzCordNames.put(201,   unscramble(scramble("")));
        jazzCordNames.put(203,   unscramble(scramble("")));
        jazzCordNames.put(204,   unscramble(scramble("")));
        jazzCordNames.put(205,   unscramble(scramble("")));
        jazzCordNames.put(206,   unscramble(scramble("")));
        jazzCordNames.put(207,   unscramble(scramble("")));
        jazzCordNames.put(208,   unscramble(scramble("")));
        jazzCordNames.put(209,   unscramble(scramble("")));
        jazzCordNames.put(210,   unscramble(scramble("")));
        jazzCordNames.put(211,   unscramble(scramble("")));
        jazzCordNames.put(212,   unscramble(scramble("")));
        jazzCordNames.put(213,   unscramble(scramble("")));
        jazzCordNames.put(214,   unscramble(scramble("")));
        jazzCordNames.put(215,   unscramble(scramble("")));
        jazzCordNames.put(216,   unscramble(scramble("")));
        jazzCordNames.put(217,   unscramble(scramble("")));
        jazzCordNames.put(218,   unscramble(scramble("")));
        jazzCordNames.put(219,   unscramble(scramble("")));
        jazzCordNames.put(220,   unscramble(scramble("")));
        jazzCordNames.put(221,   unscramble(scramble("")));
        jazzCordNames.put(222,   unscramble(scramble("")));
        jazzCordNames.put(223,   unscramble(scramble("")));
        jazzCordNames.put(224,   unscramble(scramble("")));
        jazzCordNames.put(225,   unscramble(scramble("")));
        jazzCordNames.put(226,   unscramble(scramble("")));
        jazzCordNames.put(227,   unscramble(scramble("")));
        jazzCordNames.put(229,   unscramble(scramble("")));
        jazzCordNames.put(230,   unscramble(scramble("")));
        jazzCordNames.put(231,   unscramble(scramble("")));
        jazzCordNames.put(232,   unscramble(scramble("")));
        jazzCordNames.put(233,   unscramble(scramble("")));
        jazzCordNames.put(234,   unscramble(scramble("")));
        jazzCordNames.put(235,   unscramble(scramble("")));
        jazzCordNames.put(236,   unscramble(scramble("")));
        jazzCordNames.put(237,   unscramble(scramble("")));
        jazzCordNames.put(238,   unscramble(scramble("")));
        jazzCordNames.put(239,   unscramble(scramble("")));
        jazzCordNames.put(240,   unscramble(scramble("")));
        jazzCordNames.put(241,   unscramble(scramble("")));
        jazzCordNames.put(242,   unscramble(scramble("")));
        jazzCordNames.put(243,   unscramble(scramble("")));
        jazzCordNames.put(244,   unscramble(scramble("")));
        jazzCordNames.put(245,   unscramble(scramble("")));
        jazzCordNames.put(246,   unscramble(scramble("")));
        jazzCordNames.put(247,   unscramble(scramble("")));
        jazzCordNames.put(248,   unscramble(scramble("")));
        jazzCordNames.put(249,   unscramble(scramble("")));
        jazzCordNames.put(250,   unscramble(scramble("")));
        jazzCordNames.put(251,   unscramble(scramble("")));
        jazzCordNames.put(252,   unscramble(scramble("")));
        jazzCordNames.put(253,   unscramble(scramble("")));
        jazzCordNames.put(254,   unscramble(scramble("")));
        // Each table is locked right after its last put and before the next table is filled, so
        // any new put for a table belongs above that table's lock call.
        jazzCordNames.lock();
        // maestroNames holds 9 keys: 35, 40, 41, 43, 45, 98, 111, 177 and 191. Unlike the next
        // three tables, it has 45 where they have 33.
        maestroNames.put( 35,   "");
        maestroNames.put( 40,   "");
        maestroNames.put( 41,   "");
        maestroNames.put( 43,   "");
        maestroNames.put( 45,   "");
        maestroNames.put( 98,   "");
        maestroNames.put(111,   "");
        maestroNames.put(177,   "");
        maestroNames.put(191,   "");
        maestroNames.lock();
        // jazzNames, petrucciNames and engraverNames share the same 9 keys: 33, 35, 40, 41, 43,
        // 98, 111, 177 and 191.
        jazzNames.put( 33,   "");
        jazzNames.put( 35,   "");
        jazzNames.put( 40,   "");
        jazzNames.put( 41,   "");
        jazzNames.put( 43,   "");
        jazzNames.put( 98,   "");
        jazzNames.put(111,   "");
        jazzNames.put(177,   "");
        jazzNames.put(191,   "");
        jazzNames.lock();
        petrucciNames.put( 33,   "");
        petrucciNames.put( 35,   "");
        petrucciNames.put( 40,   "");
        petrucciNames.put( 41,   "");
        petrucciNames.put( 43,   "");
        petrucciNames.put( 98,   "");
        petrucciNames.put(111,   "");
        petrucciNames.put(177,   "");
        petrucciNames.put(191,   "");
        petrucciNames.lock();
        engraverNames.put( 33,   "");
        engraverNames.put( 35,   "");
        engraverNames.put( 40,   "");
        engraverNames.put( 41,   "");
        engraverNames.put( 43,   "");
        engraverNames.put( 98,   "");
        engraverNames.put(111,   "");
        engraverNames.put(177,   "");
        engraverNames.put(191,   "");
        engraverNames.lock();
        // kousakuNames holds 12 keys. It lacks 33 and adds 45, 68, 127 and 133 to the remaining
        // eight codes shared with the other small tables.
        kousakuNames.put( 35,   "");
        kousakuNames.put( 40,   "");
        kousakuNames.put( 41,   "");
        kousakuNames.put( 43,   "");
        kousakuNames.put( 45,   "");
        kousakuNames.put( 68,   "");
        kousakuNames.put( 98,   "");
        kousakuNames.put(111,   "");
        kousakuNames.put(127,   "");
        kousakuNames.put(133,   "");
        kousakuNames.put(177,   "");
        kousakuNames.put(191,   "");
        kousakuNames.lock();
        // chaconneNames holds 11 keys: the nine used by jazzNames, plus 180 and 231.
        chaconneNames.put( 33,   "");
        chaconneNames.put( 35,   "");
        chaconneNames.put( 40,   "");
        chaconneNames.put( 41,   "");
        chaconneNames.put( 43,   "");
        chaconneNames.put( 98,   "");
        chaconneNames.put(111,   "");
        chaconneNames.put(177,   "");
        chaconneNames.put(180,   "");
        chaconneNames.put(191,   "");
        chaconneNames.put(231,   "");
        chaconneNames.lock();
        // Each table is registered under a transformed font name. HashMap.put replaces the value
        // of an equal key, so if two of these names ever transformed to the same string, the later
        // line would win and the earlier table could no longer be reached from fromFont.
        fontNameMap.put(unscramble(scramble("")), jazzCordNames);
        fontNameMap.put(unscramble(scramble("")), maestroNames);
        fontNameMap.put(unscramble(scramble("")), jazzNames);
        fontNameMap.put(unscramble(scramble("")), petrucciNames);
        fontNameMap.put(unscramble(scramble("")), engraverNames);
        fontNameMap.put(unscramble(scramble("")), kousakuNames);
        fontNameMap.put(unscramble(scramble("")), chaconneNames);
    }

    // Only a single-character string gets its character masked here; longer strings pass through unchanged.
    private static char[] scramble(String in) {
        // toCharArray returns a new array, so the XOR below never touches the input String.
        char[] result  = in.toCharArray();
        // 57 is the only mask scramble uses. It is applied once, to position 0.
        char   xorMask = 57;
        // Only a length of exactly 1 is masked. An empty string and strings of two or more
        // characters come back as their plain characters.
        if(result.length == 1) {
            result[0]^=xorMask;
        }
        return result;
    }

    // Each character is masked with a key chosen by its position, cycling through five values.
    private static String unscramble(char[] in) {
        // Cloning keeps the caller's array unchanged; scramble's result is passed in directly and
        // would otherwise be modified in place.
        char[] result      = in.clone();
        char   xorMask     = 57;
        // breakScrambleMask is incremented together with i, so it always equals i and the key for
        // position i depends on i % 5. For example, position 7 gives 7 % 5 = 2, so the mask is 40.
        // The initial 57 in xorMask is overwritten before its first use.
        int    breakScrambleMask = 0;
        for(int i = 0; i < result.length; i++) {
            // The five keys are 115, 24, 40, 56 and 57, repeating every five characters: positions
            // 0 and 5 both use 115, and positions 4 and 9 both use 57.
            switch(breakScrambleMask % 5) {
                case 0  : xorMask = 115; break;
                case 1  : xorMask = 24;  break;
                case 2  : xorMask = 40;  break;
                case 3  : xorMask = 56;  break;
                default : xorMask = 57;  break;
            }
            // XOR on a char stays within the 16-bit char range, and applying the same mask twice
            // restores the original character.
            result[i]^=xorMask;
            breakScrambleMask++;
        }
        // intern returns the pooled canonical instance, so equal results from separate calls are
        // the same String object. A zero-length input skips the loop and produces a zero-length
        // string.
        return new String(result).intern();
    }
}
