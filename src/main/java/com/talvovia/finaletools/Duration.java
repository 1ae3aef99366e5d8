/*
 * Converts between a note length in EDUs and a type name with a dot count, using static tables
 * filled once in the static initializer. parse(int) looks the EDU value up in toTypeMap and
 * dotsMap, and parse(String, int) goes the other way through symbolicEdus and fromTypeMap. Each
 * records its result in the instance fields along with a validity flag. The static getEdus
 * overloads scale a duration given in divisions-per-quarter units, optionally adjusted by two
 * integer children of a time element, and beamsTypeMap gives a beam count for a type name.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Element;

final class Duration {

    /**
     * These maps are initialized before the static block below because their declarations come
     * first in the file; moving the block above them would leave them null when it runs.
     */
    private static IntStringHashMap toTypeMap = new IntStringHashMap();
    /**
     * Holds the dot count for each EDU key in toTypeMap; parse treats a negative result as no
     * match.
     */
    private static IntIntHashMap dotsMap = new IntIntHashMap(-1);
    public static StringIntHashMap fromTypeMap = new StringIntHashMap();
    public static StringIntHashMap beamsTypeMap = new StringIntHashMap();

    private final Pdk fx;
    /**
     * Instance state set by the last parse call; valid is false until a parse succeeds and is
     * reset by each parse that completes.
     */
    private int edus = 0;
    private String type = "";
    private int dots = 0;
    private boolean valid = false;

    public static final short SLACK = 48;

    public Duration(Pdk fx) {
        this.fx = fx;
    }

    /**
     * Looks up the current type in beamsTypeMap, which has entries for only six type names.
     */
    public int getBeams() {
        return beamsTypeMap.get(type);
    }

    public int getDots() {
        return dots;
    }

    public String getType() {
        return type;
    }

    public int getEdus() {
        return edus;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Stores edu, then fills type and dots from the tables. It succeeds only when a dot count of 0
     * or more and a non-empty type are found; for example, 1536 gives the QUARTER-based entry with
     * 1 dot. Any exception from the lookups is rethrown as DoletRuntimeException with strings[2]
     * as its source.
     */
    public boolean parse(int edu) {
        try {
            edus = edu;
            type = toTypeMap.get(edus);
            dots = dotsMap.get(edus);
            valid = (dots >= 0) && (type.length() > 0);
            return valid;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[2]);
        }
    }

    /**
     * Inverse of parse(int): computes edus from the name and dot count, and counts the result
     * valid when it is non-zero.
     */
    public boolean parse(String t, int d) {
        type = t;
        dots = d;
        edus = symbolicEdus(type, dots);
        valid = (edus != 0);
        return valid;
    }

    /** 
     * Compute durations by comparing the widths of notes with a durationed
     * width, which is usually the quarter.  Handles tuplets
     */
    public static int getEdus(int duration, int divisions, Element time) {
        // A zero divisions value yields 0 instead of dividing by zero.
        if (divisions == 0) {
            return 0;
        }
        // Here divisions units make one quarter, so duration 3 with divisions 2 gives round(3 *
        // 1024 / 2) = 1536.
        int edus = (int) Math.round((double) (duration * Duration$Type.QUARTER) / divisions);
        if (time == null) {
            return edus;
        }
        // strings[0] and strings[1] name the two child elements of time, which are read as the
        // integers u1 and u2.
        int u1 = DomTools.getIntText(DomTools.
                getFirstChild(time, strings[0]));
        int u2 = DomTools.getIntText(DomTools.
                getFirstChild(time, strings[1]));
        // Both values must be positive, otherwise the plain scaling above stands. The duration is
        // first scaled by u1 / u2 and rounded to whole divisions, then converted; for example,
        // duration 3, divisions 2, u1 = 2, u2 = 3 gives w1 = 2 and edus = 1024.
        if (u1 > 0 && u2 > 0) {
            int w1 = (int) Math.round((double) (duration * u1) / u2);
            edus = (int) Math.round((double) (w1 * Duration$Type.QUARTER) / divisions);
        }
        return edus;
    }

    public static int getEdus(int duration, int divisions) {
        return getEdus(duration, divisions, null);
    }

    /**
     * Starts from the base value for type and adds half of the last addition once per dot, so
     * QUARTER with 2 dots gives 1024 + 512 + 256 = 1792. A base of 0 or less is returned unchanged
     * and the dots are ignored.
     */
    public static int symbolicEdus(String type, int dots) {
        int d = fromTypeMap.get(type);
        int edus = d;
        if (d > 0) {
            // For the table bases and up to four dots, each integer halving is exact; for example,
            // 16 with four dots gives 16 + 8 + 4 + 2 + 1 = 31, matching the 31 / 16 key built
            // below.
            for (int i = 0; i < dots; ++i) {
                d /= 2;
                edus += d;
            }
        }
        return edus;
    }

    static {
        {
            // Fills the three strings used as child element names and as an exception source
            // before any table entry is built.
            String[] s = new String[3];
            {
                char[] c = decodeChars("");
                s[0] = decodeString(c);
            }
            {
                char[] c = decodeChars("");
                s[1] = decodeString(c);
            }
            {
                char[] c = decodeChars("");
                s[2] = decodeString(c);
            }
            strings = s;
        }
        // Each of the eleven base values b gets five keys, for 0 to 4 dots: b, b * 3 / 2, b * 7 /
        // 4, b * 15 / 8 and b * 31 / 16. The arithmetic runs left to right in int, so the
        // multiplication happens first and every key is exact; for example, 16 * 31 / 16 = 31.
        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH,
                decodeString(decodeChars("")));
        // Each dots entry must use the same key expression as the toTypeMap entry above it, or
        // parse would pair a type with the wrong dot count or with none.
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH, 0);

        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 3 / 2, 1);

        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 7 / 4, 2);

        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 15 / 8, 3);

        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH * 31 / 16, 4);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT, 0);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 3 / 2, 1);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 7 / 4, 2);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 15 / 8, 3);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT * 31 / 16, 4);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTY_FOURTH, 0);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTY_FOURTH * 3 / 2, 1);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTY_FOURTH * 7 / 4, 2);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTY_FOURTH * 15 / 8, 3);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTY_FOURTH * 31 / 16, 4);

        // None of the 55 keys collide. A key with n dots is b times an odd factor (1, 3, 7, 15 or
        // 31) over 2^n, so different dot counts never share a value, and equal dot counts differ
        // by base.
        toTypeMap.put(Duration$Type.THIRTY_SECOND,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.THIRTY_SECOND, 0);

        toTypeMap.put(Duration$Type.THIRTY_SECOND * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.THIRTY_SECOND * 3 / 2, 1);

        toTypeMap.put(Duration$Type.THIRTY_SECOND * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.THIRTY_SECOND * 7 / 4, 2);

        toTypeMap.put(Duration$Type.THIRTY_SECOND * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.THIRTY_SECOND * 15 / 8, 3);

        toTypeMap.put(Duration$Type.THIRTY_SECOND * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.THIRTY_SECOND * 31 / 16, 4);

        toTypeMap.put(Duration$Type.SIXTEENTH,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTEENTH, 0);

        toTypeMap.put(Duration$Type.SIXTEENTH * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTEENTH * 3 / 2, 1);

        toTypeMap.put(Duration$Type.SIXTEENTH * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTEENTH * 7 / 4, 2);

        toTypeMap.put(Duration$Type.SIXTEENTH * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTEENTH * 15 / 8, 3);

        toTypeMap.put(Duration$Type.SIXTEENTH * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.SIXTEENTH * 31 / 16, 4);

        toTypeMap.put(Duration$Type.EIGHTH,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.EIGHTH, 0);

        toTypeMap.put(Duration$Type.EIGHTH * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.EIGHTH * 3 / 2, 1);

        toTypeMap.put(Duration$Type.EIGHTH * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.EIGHTH * 7 / 4, 2);

        toTypeMap.put(Duration$Type.EIGHTH * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.EIGHTH * 15 / 8, 3);

        toTypeMap.put(Duration$Type.EIGHTH * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.EIGHTH * 31 / 16, 4);

        // QUARTER keys run 1024, 1536, 1792, 1920 and 1984 for 0 to 4 dots.
        toTypeMap.put(Duration$Type.QUARTER,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.QUARTER, 0);

        toTypeMap.put(Duration$Type.QUARTER * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.QUARTER * 3 / 2, 1);

        toTypeMap.put(Duration$Type.QUARTER * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.QUARTER * 7 / 4, 2);

        toTypeMap.put(Duration$Type.QUARTER * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.QUARTER * 15 / 8, 3);

        toTypeMap.put(Duration$Type.QUARTER * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.QUARTER * 31 / 16, 4);

        toTypeMap.put(Duration$Type.HALF,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.HALF, 0);

        toTypeMap.put(Duration$Type.HALF * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.HALF * 3 / 2, 1);

        toTypeMap.put(Duration$Type.HALF * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.HALF * 7 / 4, 2);

        toTypeMap.put(Duration$Type.HALF * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.HALF * 15 / 8, 3);

        toTypeMap.put(Duration$Type.HALF * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.HALF * 31 / 16, 4);

        toTypeMap.put(Duration$Type.WHOLE,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.WHOLE, 0);

        toTypeMap.put(Duration$Type.WHOLE * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.WHOLE * 3 / 2, 1);

        toTypeMap.put(Duration$Type.WHOLE * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.WHOLE * 7 / 4, 2);

        toTypeMap.put(Duration$Type.WHOLE * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.WHOLE * 15 / 8, 3);

        toTypeMap.put(Duration$Type.WHOLE * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.WHOLE * 31 / 16, 4);

        toTypeMap.put(Duration$Type.BREVE,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.BREVE, 0);

        toTypeMap.put(Duration$Type.BREVE * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.BREVE * 3 / 2, 1);

        toTypeMap.put(Duration$Type.BREVE * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.BREVE * 7 / 4, 2);

        toTypeMap.put(Duration$Type.BREVE * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.BREVE * 15 / 8, 3);

        toTypeMap.put(Duration$Type.BREVE * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.BREVE * 31 / 16, 4);

        // LONG * 31 / 16 passes through 507904 before dividing, which fits because the short
        // constants widen to int first.
        toTypeMap.put(Duration$Type.LONG,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.LONG, 0);

        toTypeMap.put(Duration$Type.LONG * 3 / 2,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.LONG * 3 / 2, 1);

        toTypeMap.put(Duration$Type.LONG * 7 / 4,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.LONG * 7 / 4, 2);

        toTypeMap.put(Duration$Type.LONG * 15 / 8,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.LONG * 15 / 8, 3);

        toTypeMap.put(Duration$Type.LONG * 31 / 16,
                decodeString(decodeChars("")));
        dotsMap.put(Duration$Type.LONG * 31 / 16, 4);

        toTypeMap.lock();
        dotsMap.lock();

        // Maps each of the eleven type names to its undotted base value, which symbolicEdus then
        // extends by the dot count.
        fromTypeMap.put(decodeString(decodeChars("")), 
                Duration$Type.TWO_HUNDRED_FIFTY_SIXTH);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.ONE_HUNDRED_TWENTY_EIGHT);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.SIXTY_FOURTH);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.THIRTY_SECOND);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.SIXTEENTH);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.EIGHTH);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.QUARTER);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.HALF);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.WHOLE);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.BREVE);
        fromTypeMap.put(decodeString(decodeChars("")),
                Duration$Type.LONG);
        fromTypeMap.lock();

        // Only six type names get beam counts, 1 through 6; getBeams for any other type gets
        // whatever StringIntHashMap returns for a missing key.
        beamsTypeMap.put(decodeString(decodeChars("")), 1);
        beamsTypeMap.put(decodeString(decodeChars("")), 2);
        beamsTypeMap.put(decodeString(decodeChars("")), 3);
        beamsTypeMap.put(decodeString(decodeChars("")), 4);
        beamsTypeMap.put(decodeString(decodeChars("")), 5);
        beamsTypeMap.put(decodeString(decodeChars("")), 6);
        beamsTypeMap.lock();

    }

    /**
     * Declared after the static block that assigns it; since the declaration has no initializer,
     * its position in the file does not undo that assignment.
     */
    private static String[] strings;

    /**
     * Always used together with decodeString, so a one-char value is XORed with 0x65 here and then
     * with keys[0] there.
     */
    private static char[] decodeChars(String val) {
        char[] c = val.toCharArray();
        // single-character values get an extra XOR on their only char
        if (c.length == 1) {
            c[0] ^= 0x65;
        }
        return c;
    }

    /**
     * XORs each char in place with keys cycling by index mod 5, so the caller's array is modified,
     * then returns the interned String built from it.
     */
    private static String decodeString(char[] c) {
        int[] keys = {0x23, 0x55, 0x4f, 0x51, 0x65};
        for (int i = 0; i < c.length; ++i) {
            c[i] = (char) (c[i] ^ keys[i % 5]);
        }
        return new String(c).intern();
    }
}
