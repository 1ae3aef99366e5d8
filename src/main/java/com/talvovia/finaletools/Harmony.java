package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class represents chord symbol spellings.
 */
final class Harmony {
    private HarmArray values = null;
    private String name = "";
    private String kindText = "";
    /**
     * The raw suffix seen in the Finale file.
     */
    private String suffixName = "";
    /**
     * Whether symbol chars are used instead of letters.
     */
    private boolean useSymbols = false;
    /**
     * Whether degrees are enclosed in parentheses.
     */
    private boolean parenthesesDegrees = false;
    /**
     * Whether degrees are enclosed in brackets.
     */
    private boolean bracketDegrees = false;
    /**
     * Whether degree levels are stacked.
     */
    private boolean stackDegrees = false;
    /**
     * Whether degrees are printed.
     */
    private boolean printDegrees = true;
    private boolean plusMinus = false;
    // whether the kind was loaded from the suffix
    private boolean loadedFromSuffix = false;
    private boolean useFont = false;

    private final Pdk fx;
    private static Map valMap;

    private static final StringStringHashMap suffixMap;
    private static final StringStringHashMap defaultKindText;
    private static final StringStringHashMap defaultKindSymbols;
    private static final StringHashSet suffixNoDegreeSet;

    private static final StringHashSet suffixPlusMinusSet;
    private static Layout layout;
    private static DefaultFontPrefs chordFont;
    private static boolean chordFontMatchesWordFont;

    private static final Pattern symbolPattern;
    private static final Pattern notMajorPattern;
    private static final Pattern majorPattern;
    private static final Pattern minorPattern;
    private static final Pattern augPattern;
    private static final Pattern dimPattern;
    private static final Pattern parenPattern;
    private static final Pattern bracketPattern;
    private static final Pattern whitespacePattern;
    private static String[] z = new String[] {
            // [0]
            z(
                    z("")),
            // [1]
            z(
                    z("")),
            // [2]
            z(
                    z("")),
            // [3]
            z(
                    z("")),
            // [4]
            z(
                    z("")),
            // [5]
            z(
                    z("")),
            // [6]
            z(
                    z("")),
            // [7]
            z(
                    z("")),
            // [8]
            z(
                    z("")),
            // [9]
            z(
                    z("")),
            // [10]
            z(
                    z("")),
            // [11]
            z(
                    z("")),
            // [12]
            z(
                    z("")),
            // [13]
            z(
                    z("")),
            // [14]
            z(
                    z("")),
            // [15]
            z(
                    z("")),
            // [16]
            z(
                    z("")),
            // [17]
            z(
                    z("")),
            // [18]
            z(
                    z("")),
            // [19]
            z(
                    z("")),
            // [20]
            z(
                    z("")),
            // [21]
            z(
                    z("")),
            // [22]
            z(
                    z("")),
            // [23]
            z(
                    z("")),
            // [24]
            z(
                    z("")),
            // [25]
            z(
                    z("")),
            // [26]
            z(
                    z("")),
            // [27]
            z(
                    z("")),
            // [28]
            z(
                    z("")),
            // [29]
            z(
                    z("")),
            // [30]
            z(
                    z("")),
            // [31]
            z(
                    z("")),
    };

}
