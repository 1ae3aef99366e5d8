/*
 * Holds one numbered preference record for a Pdk, whose tag and version are fixed at construction.
 * load and save pass the object itself to the Pdk, which does the actual reading and writing.
 * toString joins a class-wide prefix, the tag's code and the record number.
 */
package com.talvovia.finaletools;

abstract class Prefs {

    private short prefNumber = 0;

    public short getPrefNumber() {
        return prefNumber;
    }

    private final Extag tag;
    private final Pdk fx;
    private final Version version;

    /**
     * Integer forms of the tag and version, computed once in the constructors.
     */
    private final int tagValue, versionValue;

    /**
     * Without an explicit version the record is treated as FIN_2K.
     */
    public Prefs(Pdk fx, Extag tag) {
        this.fx = fx;
        this.tag = tag;
        tagValue = tag.getValue();
        version = Version.FIN_2K;
        versionValue = version.getValue();
    }

    public Prefs(Pdk fx, Extag tag, Version version) {
        this.fx = fx;
        this.tag = tag;
        tagValue = tag.getValue();
        this.version = version;
        versionValue = version.getValue();
    }

    public final Version getVersion() {
        return version;
    }

    static private String prefix;
    static {
        char[] ca = xorChars("");
        String s = new String(ca).intern();
        prefix = s;
    }

    // decodes an obfuscated string constant
    private static char[] xorChars(String s) {
        // Each char is XORed with a key chosen by its index modulo 5, so the keys repeat every
        // five chars and a second pass with the same keys restores the input.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 104;
                break;
            case 1:
                key = 81;
                break;
            case 2:
                key = 13;
                break;
            case 3:
                key = 32;
                break;
            default:
                key = 109;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return cs;
    }

    public String toString() {
        return prefix + tag.getCode() + "" + Integer.toString(prefNumber) + "";
    }

    /**
     * The result is whatever fx.loadPrefs reports for record n; this class adds no checks of its
     * own.
     */
    boolean load(short n) {
        return fx.loadPrefs(this, n);
    }

    boolean save() {
        return fx.savePrefs(this);
    }
}
