/*
 * Base for records addressed by a tag plus a cmper and inci pair, whose storage calls all go to
 * the Pdk given at construction and pass the object itself. The tag and version are fixed for each
 * instance, and their integer values are cached once. cmper and inci start at zero and have no
 * setters in this class; the copy constructor takes them from another instance.
 */
package com.talvovia.finaletools;

abstract class Other
{

    private final Pdk fx;
    private final Extag tag;
    private final int tagValue;
    private final int versionValue;
    private short cmper;
    private short inci;
    private final Version version;
    private static String separator;

    /**
     * Defaults the version to Version.FIN_2K.
     */
    public Other(Pdk fx, Extag tag)
    {
        cmper = 0;
        inci = 0;
        this.fx = fx;
        this.tag = tag;
        tagValue = tag.getValue();
        version = Version.FIN_2K;
        versionValue = version.getValue();
    }

    public Other(Pdk fx, Extag tag, Version version)
    {
        cmper = 0;
        inci = 0;
        this.fx = fx;
        this.tag = tag;
        tagValue = tag.getValue();
        this.version = version;
        versionValue = version.getValue();
    }

    /**
     * Copies addressing, tag, version and cached values from x and shares the same Pdk reference.
     */
    public Other(Other x)
    {
        cmper = 0;
        inci = 0;
        cmper = x.cmper;
        inci = x.inci;
        version = x.version;
        tag = x.tag;
        fx = x.fx;
        tagValue = x.tagValue;
        versionValue = x.versionValue;
    }

    /**
     * Builds the tag code, then an opening parenthesis and cmper, then the decoded separator and
     * inci; for cmper 3 and inci 1 the text is the code, then (3, the separator, then 1.
     */
    public String toString()
    {
        return (new StringBuffer()).append(tag.getCode()).append("(").append(Integer.toString(cmper)).append(separator).append(Integer.toString(inci)).toString();
    }

    public final short getCmper()
    {
        return cmper;
    }

    public final short getInci()
    {
        return inci;
    }

    public final Version getVersion()
    {
        return version;
    }

    boolean create(short cmper, short inci)
    {
        return fx.createOther(this, cmper, inci);
    }

    boolean load(short cmper, short inci)
    {
        return fx.loadOther(this, cmper, inci, 0);
    }

    boolean save()
    {
        return fx.saveOther(this);
    }

    boolean delete()
    {
        return fx.deleteOther(this);
    }

    /**
     * Passes -1 as the final loadOther argument, where load passes 0 and next passes 1.
     */
    boolean previous(short cmper, short inci)
    {
        return fx.loadOther(this, cmper, inci, -1);
    }

    boolean next(short cmper, short inci)
    {
        return fx.loadOther(this, cmper, inci, 1);
    }

    // Decodes text with a repeating five-value XOR key.
    private static String decode(String s)
    {
        // Index 6 uses key 68 because 6 % 5 is 1; the result is interned, so equal decoded strings
        // share one instance.
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 24;
                break;

            case 1:
                key = 68;
                break;

            case 2:
                key = 17;
                break;

            case 3:
                key = 5;
                break;

            default:
                key = 92;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Runs once at class load, so separator is set before any toString call.
     */
    static 
    {
        separator = decode("");
    }
}
