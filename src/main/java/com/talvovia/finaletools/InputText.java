/*
 * Turns XML text elements into Finale text, either as page credits or as staff and score
 * expressions, by cutting the input nodes into runs that each become one formatted Finale string.
 * One of three constructors picks the source (a credit or direction element, a single child
 * element, or a node list) and takes its starting font from the layout's word font. A
 * createAllText overload then sets the target (none, a measure and part, or an entry) and calls
 * createAllFinaleText. That method alternates nextText, which builds the next string into output
 * and updates the shared formatting fields, with createFinaleText, which writes that string.
 * toString turns those fields into a key for the importer's map of text expressions, so that
 * matching expressions are loaded again rather than created twice.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.MusicFont;
import com.talvovia.fonttools.MusicTextFont;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class to parse MusicXML text elements.
 */
final class InputText
{

    /**
     * Element being converted; null for the node-list constructor, and in single-element mode it
     * is the one node nextText reads on every pass.
     */
    private final Element        input;

    private final Pdk            fx;
    private final Version        version;
    private final FinaleFromXml  importer;
    private final Layout         layout;
    /**
     * True only for the direction-child constructor; nextText then reads input in place of
     * nodeList.item(n), and with nodeListLength at 1 its loop runs once.
     */
    private final boolean        singleElement;

    /**
     * Target of the next write, set by the createAllText overloads: a non-null entry selects a
     * staff expression, otherwise finaleMeasure, edus and part drive a score expression.
     */
    private short                finaleMeasure   = 0;
    private int                  edus            = 0;
    private PartFromXml          part            = null;
    private Entry                entry           = null;

    /**
     * Start from the layout word font, then hold the values of the last node accepted, so nextText
     * can spot font, size and effect changes against them and emit caret codes only for what
     * changed.
     */
    private short                fontNumber      = 0;
    private short                fontSize        = 0;
    private short                fontEfx         = 0;
    private String               defaultFontName = "";
    /**
     * Compared with each node's justify attribute in nextText; a different value ends the current
     * string so that each string carries one justification.
     */
    private String               justify         = strings[5];
    private String               valign          = "";
    private String               halign          = "";
    private double               defaultX        = 0;
    private double               defaultY        = 0;
    /**
     * The has-flags are set to true and never cleared here, so once a node supplies a position,
     * later strings in the same run still count it as present.
     */
    private boolean              hasDefaultX     = false;
    private boolean              hasDefaultY     = false;
    private double               relativeX       = 0;
    private double               relativeY       = 0;
    private boolean              hasRelativeX    = false;
    private boolean              hasRelativeY    = false;
    /**
     * Set only for credit elements; the first constructor defaults it to 1 when the attribute is
     * missing, the second leaves it at 0 in that case.
     */
    private short                page            = 0;

    /**
     * Fixed at construction from the element's tag name; selects PageText.addCredit in
     * createFinaleText and the X/Y check in nextText.
     */
    private final boolean        isCredit;
    private final FontInfo       fn;
    /**
     * Last non-empty encoding chosen by nextText; a node whose encoding differs from it ends the
     * current string, and an empty encoding inherits it.
     */
    private String               encoding        = "";
    /**
     * String built by the latest nextText call; cleared at the start of each call, so a false
     * return leaves it empty.
     */
    private String               output          = "";
    private String               enclosure       = strings[7];

    /**
     * thisNodeIndex is the next node nextText will read, inputIndex counts nodes appended over the
     * whole run, and outputIndex counts strings built (1 for the first); createAllFinaleText
     * resets all three.
     */
    private final NodeList       nodeList;
    private final int            nodeListLength;
    private int                  thisNodeIndex   = 0;
    private int                  outputIndex     = 0;
    private int                  inputIndex      = 0;
    private final InputSound     sound;
    /**
     * When false, every node after the first in a call ends the string, so each node becomes its
     * own expression; caret font codes and spacers are written only when true.
     */
    private final boolean        useCarets;
    /**
     * Result of sound.parse(); lets an empty first string still produce an expression so the sound
     * can be attached to it.
     */
    private boolean              useSound        = false;

    /**
     * Placement, offset and zero-based staff come from the direction-child constructor, or are
     * read from input by createScoreExpression in the other modes.
     */
    private String               placement       = "";
    private int                  offset          = 0;
    private int                  staff           = 0;

    /**
     * Static and created lazily by whichever constructor runs first, then shared by all later
     * instances to pick an encoding from text content.
     */
    private static CharsetChooser charsetChooser;

    /**
     * These two-character arrays become the values of compoundDynamics in the static block, paired
     * with keys in the order of the put calls there.
     */
    private static final char[] pppppp = new char[]
                                       { 0xb8, 0xb8 };
    private static final char[] ppppp  = new char[]
                                       { 0xb8, 0xb9 };
    private static final char[] ffffff = new char[]
                                       { 0xec, 0xec };
    private static final char[] fffff  = new char[]
                                       { 0xec, 0xc4 };
    private static final char[] rfz    = new char[]
                                       { 0x8e, 'Z' };
    private static final char[] rf     = new char[]
                                       { 0x8e, 'f' };
    private static final char[] sff    = new char[]
                                       { 'S', 'f' };
    private static final char[] ffz    = new char[]
                                       { 'f', 'Z' };
    private static final char[] sfff   = new char[]
                                       { 'S', 0xc4 };
    private static final char[] fffz   = new char[]
                                       { 0xc4, 'Z' };
    private static final char[] sfffz  = new char[]
                                       {};

    /**
     * Filled and locked in the static block; createFinaleDynamics falls back to it when a dynamic
     * name has no single glyph in the generic music font.
     */
    private static StringStringHashMap compoundDynamics;

    /**
     * Create an InputText object to get text string from the XML Text input tag.
     * 
     * @param input
     * @param importer
     * @param fx
     */
    public InputText(Element input, FinaleFromXml importer, Pdk fx, Version version)
    {
        // Any exception in construction is rethrown as DoletRuntimeException carrying strings[1],
        // so callers see one exception type.
        try
        {
            this.input = input;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            this.singleElement = false;
            // With a null importer there is no layout, so the font fields stay 0 and
            // defaultFontName stays empty; later steps that read layout directly then throw and
            // are wrapped.
            this.layout = importer != null ? importer.getLayout() : null;
            fn = new FontInfo(fx, version);
            if (this.layout != null)
                if (layout.getWordFont() != null)
                {
                    this.fontNumber = layout.getWordFont().getFont();
                    this.fontSize = layout.getWordFont().getSize();
                    this.fontEfx = layout.getWordFont().getEfx();
                    this.defaultFontName = layout.getWordFont().getFontName();
                }
            // A null input gives no nodes, so isDone is true at once and createAllFinaleText
            // writes nothing, though the sound object still exists for toString.
            if (input != null)
            {
                // Credits always use carets and take their page from the attribute, defaulting to
                // 1; other elements use carets only from FIN_2K4 on.
                this.isCredit = input.getTagName().equals(strings[6]);
                if (this.isCredit)
                {
                    page = DomTools.getShortAttribute(input, strings[2], (short) 1);
                    useCarets = true;
                }
                else
                    useCarets = version.GE(Version.FIN_2K4);
                // The node count is cached once here, and nextText loops only up to this cached
                // count.
                this.nodeList = input.getElementsByTagName("");
                this.nodeListLength = nodeList.getLength();
                // Sound settings come from the first child named strings[3]; createAllFinaleText
                // parses them before any text is read.
                sound = new InputSound(
                        DomTools.getFirstChild(input, strings[3]), fx, version);
            }
            else
            {
                this.nodeList = null;
                this.nodeListLength = 0;
                this.sound = new InputSound(null, fx, version);
                this.isCredit = false;
                useCarets = false;
            }

            try
            {
                // The chooser is static, so only the first constructor builds it; a failure here
                // is wrapped with the more specific strings[4].
                if (charsetChooser == null)
                {
                    charsetChooser = new CharsetChooser(fx);
                }
            }
            catch (Throwable e)
            {
                throw new DoletRuntimeException(e, strings[4]);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[1]);
        }

    }

    /**
     * Create an InputText object to get text string from a tag in the XML direction tag.
     * 
     * @param input
     */
    public InputText(Element input, String placement, int offset, int staff,
            FinaleFromXml importer, Pdk fx, Version version)
    {
        try
        {
            this.input = input;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            // Single-element mode: nextText treats input itself as the only node rather than
            // looking in a list.
            this.singleElement = true;

            this.placement = placement;
            this.offset = offset;
            // The incoming staff number is one-based; subtracting 1 gives the zero-based offset
            // that createScoreExpression adds to the part's start slot, so staff 1 becomes 0.
            this.staff = staff - 1;

            this.layout = importer != null ? importer.getLayout() : null;
            fn = new FontInfo(fx, version);
            if (this.layout != null)
                if (layout.getWordFont() != null)
                {
                    this.fontNumber = layout.getWordFont().getFont();
                    this.fontSize = layout.getWordFont().getSize();
                    this.fontEfx = layout.getWordFont().getEfx();
                    this.defaultFontName = layout.getWordFont().getFontName();
                }

            if (input != null)
            {
                this.isCredit = input.getTagName().equals(strings[6]);
                if (this.isCredit)
                {
                    // Unlike the first constructor, the page is read only when the attribute
                    // exists and otherwise stays 0.
                    if (input.hasAttribute(strings[2]))
                        page = DomTools.getShortAttribute(input, strings[2], (short) 1);
                    useCarets = true;
                }
                else
                    useCarets = version.GE(Version.FIN_2K4);
                // A strings[3] element is kept only as sound: nodeListLength 0 makes isDone true
                // at once, so createAllFinaleText parses the sound and then stops before nextText.
                if (input.getTagName().equals(strings[3]))
                {
                    this.nodeList = null;
                    this.nodeListLength = 0;
                    this.sound = new InputSound(input, fx, version);
                }
                else
                {
                    // Any other tag is one text node: length 1 with a null list, since nextText
                    // reads input directly; a null sound makes useSound false and keeps sound out
                    // of toString.
                    this.nodeList = null;
                    this.nodeListLength = 1;
                    this.sound = null;
                }
            }
            else
            {
                this.nodeList = null;
                this.nodeListLength = 0;
                this.sound = new InputSound(null, fx, version);
                this.isCredit = false;
                useCarets = false;
            }

            try
            {
                if (charsetChooser == null)
                {
                    charsetChooser = new CharsetChooser(fx);
                }
            }
            catch (Throwable e)
            {
                throw new DoletRuntimeException(e, strings[4]);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[1]);
        }
    }

    /**
     * Create an InputText object to get text strings from a list of nodes.
     * 
     * @param nodeList
     * @param importer
     * @param fx
     * @param version
     */
    public InputText(NodeList nodeList, FinaleFromXml importer, Pdk fx, Version version)
    {
        try
        {
            // No single element here; every node comes from the list, and createScoreExpression
            // skips reading placement, offset and staff because input is null.
            this.input = null;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            singleElement = false;
            this.layout = importer != null ? importer.getLayout() : null;
            fn = new FontInfo(fx, version);
            if (this.layout != null)
                if (layout.getWordFont() != null)
                {
                    this.fontNumber = layout.getWordFont().getFont();
                    this.fontSize = layout.getWordFont().getSize();
                    this.fontEfx = layout.getWordFont().getEfx();
                    this.defaultFontName = layout.getWordFont().getFontName();
                }
            this.nodeList = nodeList;
            // A null list throws here, and the outer catch wraps that as DoletRuntimeException
            // with strings[1].
            this.nodeListLength = nodeList.getLength();
            this.sound = new InputSound(null, fx, version);
            // List input follows the same version rule as non-credit elements, carets from FIN_2K4
            // on, and is never a credit.
            useCarets = version.GE(Version.FIN_2K4);
            this.isCredit = false;
            try
            {
                if (charsetChooser == null)
                {
                    charsetChooser = new CharsetChooser(fx);
                }
            }
            catch (Throwable e)
            {
                throw new DoletRuntimeException(e, strings[4]);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[1]);
        }
    }

    /**
     * Returns true if there are no more input nodes to read from.
     * 
     * @return boolean
     */
    public boolean isDone()
    {
        // True once nextText has consumed or skipped every node; also true at once when the length
        // is 0.
        return thisNodeIndex >= nodeListLength;
    }

    /**
     * Reads the input strings from the XML input tags and creates the Finale text
     * output string in the XML tags elements direction or credit.
     * 
     * @return boolean - true on a new Finale string, false if no more
     */
    private boolean nextText()
    {
        try
        {
            // Clearing output first means every early false return leaves no stale string for
            // createFinaleText or toString.
            output = "";
            if ((input == null && nodeList == null) || thisNodeIndex >= nodeListLength)
                return false;
            // Loads the current font into fn; if it cannot be loaded the call returns false, which
            // ends createAllFinaleText's loop.
            if (!fn.load(fontNumber))
                // default font not in document, do not create text
                return false;
            StringBuffer sbOutput = new StringBuffer("");
            String s = "";
            // index of the first node read for this output string
            int firstIndex = thisNodeIndex;
            // stop only takes effect once something has been appended (inputIndex > 0) and the
            // node is not the first one read in this call (n > firstIndex), so each call always
            // accepts at least its first node and cannot loop without progress.
            boolean stop = false;
            boolean enclosureChange = false;
            boolean xAttr = false;
            boolean yAttr = false;
            boolean relxAttr = false;
            boolean relyAttr = false;
            boolean justifyAttr = false;
            boolean halignAttr = false;
            boolean valignAttr = false;
            String lastTag = "";
            Element ele;
            // These locals shadow the fields so that a node's changes are staged and copied into
            // the fields only after the stop check; a node that ends the string leaves the fields
            // as they were for the string just finished.
            double defaultX = 0;
            double defaultY = 0;
            double relativeX = 0;
            double relativeY = 0;
            String justify = "";
            String valign = "";
            String halign = "";
            short fontSize = this.fontSize;
            short fontEfx = this.fontEfx;
            short fontNumber = this.fontNumber;
            String enclosure = "";
            String encoding = "";
            String inputText = "";
            boolean textMode = false;
            String fontKey = "";
            for (int n = thisNodeIndex; n < nodeListLength; n++)
            {
                // In single-element mode the same input is used, and the cached length of 1 limits
                // the loop to one pass.
                if (singleElement)
                {
                    ele = input;
                }
                else
                {
                    Node childNode = nodeList.item(n);
                    // The cast assumes every list item is an Element; any other node type throws
                    // and is wrapped with strings[44].
                    ele = (Element) childNode;
                }
                String tagName = ele.getTagName();
                Element parent = (Element) ele.getParentNode();
                String parentName = parent.getTagName();
                // Only nodes whose parent is strings[22] or strings[6], nodes tagged strings[28],
                // or the single element are converted; any other node just advances thisNodeIndex
                // in the else branch.
                if (parentName.equals(strings[22]) || parentName.equals(strings[6])
                        || tagName.equals(strings[28]) || singleElement)
                {
                    // Every converted node starts from the field values and neutral position,
                    // alignment and enclosure settings, so attributes from an earlier node in the
                    // loop cannot leak into this one.
                    xAttr = false;
                    yAttr = false;
                    relxAttr = false;
                    relyAttr = false;
                    justifyAttr = false;
                    halignAttr = false;
                    valignAttr = false;
                    defaultX = 0;
                    defaultY = 0;
                    relativeX = 0;
                    relativeY = 0;
                    justify = "";
                    halign = "";
                    valign = "";
                    fontSize = this.fontSize;
                    fontEfx = this.fontEfx;
                    fontNumber = this.fontNumber;
                    fontKey = "";
                    enclosure = strings[7];
                    enclosureChange = false;
                    // fontKey is the normalized font-family name from the attribute, or whatever
                    // newFontName returns for a missing one; it decides the font-by-name loading
                    // further down.
                    fontKey = FontInfo.newFontName(ele.getAttribute(strings[24]), false);
                    // These five tags are read as plain text; every other converted tag is turned
                    // into a symbol, dynamic, metronome or harp-pedal string in the !textMode
                    // branch.
                    textMode = (tagName.equals(strings[59]))
                            || (tagName.equals(strings[41]))
                            || (tagName.equals(strings[33]))
                            || (tagName.equals(strings[28]))
                            || (tagName.equals(strings[50]));
                    inputText = "";
                    if (textMode)
                    {
                        // The encoding comes from the text content itself, so a switch of script
                        // between nodes ends the current string.
                        inputText = DomTools.getText(ele);
                        encoding = charsetChooser.getEncoding(inputText);
                        // A strings[33] node always counts as an enclosure change: it uses its
                        // attribute or strings[36], and for strings[36] with fonts strings[37] or
                        // strings[40] it may swap the text for a single glyph and drop the
                        // enclosure.
                        if (tagName.equals(strings[33]))
                        {
                            if (ele.hasAttribute(strings[23]))
                                enclosure = ele.getAttribute(strings[23]);
                            else
                                enclosure = strings[36];
                            enclosureChange = true;
                            if (enclosure.equals(strings[36]))
                            {
                                String font = fontKey.length() > 0 ? fontKey
                                        : defaultFontName;
                                if (font.equals(strings[37]))
                                {
                                    // Keeps only the first character, lowercased unless the second
                                    // character is a right quote; "Ab" gives "a" and "A'" gives
                                    // "A". Empty text throws at substring and is wrapped.
                                    boolean letter = (inputText.length() > 1)
                                            && (inputText.charAt(1) == '\'');
                                    // engraver uses right quote
                                    if (letter)
                                    {
                                        inputText = inputText.substring(0, 1);
                                    }
                                    else
                                        inputText = inputText.substring(0, 1)
                                                .toLowerCase();
                                    enclosure = strings[7]; // remove
                                    enclosureChange = true;
                                    encoding = strings[34];
                                }
                                else if (font.equals(strings[40]))
                                {
                                    // Only one uppercase letter is remapped: adding 0x97 turns 'A'
                                    // (0x41) into 0xD8, and then the enclosure is removed; any
                                    // other text keeps its enclosure, but its encoding is still
                                    // forced to strings[34].
                                    if (inputText.length() == 1)
                                    {
                                        char c = inputText.charAt(0);
                                        if ((c >= 'A') && (c <= 'Z'))
                                        {
                                            int i = c + 0x97;
                                            inputText = String.valueOf((char) i);
                                            enclosure = strings[7];
                                            enclosureChange = true;
                                        }
                                    }
                                    encoding = strings[34];
                                }
                            }
                        }
                        // strings[50] nodes always take enclosure strings[26], overriding whatever
                        // the strings[33] branch chose.
                        if (tagName.equals(strings[50]))
                        {
                            enclosure = strings[26];
                            enclosureChange = true;
                        }
                    }
                    else if (tagName.equals(strings[46]) || tagName.equals(strings[30]))
                        encoding = "";
                    else
                        encoding = strings[34];

                    // Only two non-empty, differing encodings end the string; an empty one
                    // inherits the stored encoding, so symbol nodes never break a run on encoding
                    // alone.
                    if ((encoding.length() > 0) && (this.encoding.length() > 0)
                            && !encoding.equals(this.encoding)) // encoding changed
                    {
                        stop = stop || ((inputIndex > 0) && (n > firstIndex));
                    }
                    else if (encoding.length() == 0) // keep previous encoding
                        encoding = this.encoding;
                    // stop if a text tag must appear on a separate line in the
                    // direction
                    if (!useCarets)
                    {
                        stop = stop || ((inputIndex > 0) && (n > firstIndex));
                    }

                    // position
                    if (ele.hasAttribute(strings[21]))
                    {
                        xAttr = true;
                        defaultX = DomTools.getDoubleAttribute(ele, strings[21]);
                        stop = stop || ((inputIndex > 0) && (n > firstIndex));
                    }
                    if (ele.hasAttribute(strings[57]))
                    {
                        yAttr = true;
                        defaultY = DomTools.getDoubleAttribute(ele, strings[57]);
                        stop = stop || ((inputIndex > 0) && (n > firstIndex));
                    }
                    if (ele.hasAttribute(strings[27]))
                    {
                        relxAttr = true;
                        relativeX = DomTools.getDoubleAttribute(ele, strings[27]);
                        stop = stop || ((inputIndex > 0) && (n > firstIndex));
                    }
                    if (ele.hasAttribute(strings[63]))
                    {
                        relyAttr = true;
                        relativeY = DomTools.getDoubleAttribute(ele, strings[63]);
                        stop = stop || ((inputIndex > 0) && (n > firstIndex));
                    }
                    // justify is compared with the value stored for the current string; it ends
                    // the string only when it differs.
                    if (ele.hasAttribute(strings[55]))
                    {
                        justifyAttr = true;
                        justify = ele.getAttribute(strings[55]);
                        if (!this.justify.equals(justify))
                        {
                            stop = stop || ((inputIndex > 0) && (n > firstIndex));
                        }
                    }
                    // Without its own halign attribute, halign follows justify: for example
                    // justify strings[5] with a stored halign "" sets halign to strings[5] and
                    // ends the string if anything has been appended.
                    if (ele.hasAttribute(strings[43]))
                    {
                        halignAttr = true;
                        halign = ele.getAttribute(strings[43]);
                        if (!this.halign.equals(halign))
                        {
                            stop = stop || ((inputIndex > 0) && (n > firstIndex));
                        }
                    }
                    else if (ele.hasAttribute(strings[55]) && !this.halign.equals(justify))
                    {
                        halignAttr = true;
                        halign = justify;
                        stop = stop || ((inputIndex > 0) && (n > firstIndex));
                    }
                    if (ele.hasAttribute(strings[60]))
                    {
                        valignAttr = true;
                        valign = ele.getAttribute(strings[60]);
                        if (!this.valign.equals(valign))
                        {
                            stop = stop || ((inputIndex > 0) && (n > firstIndex));
                        }
                    }
                    // Covers both an explicit attribute and a change forced above; when the result
                    // equals the stored enclosure the change flag is cleared so the field is not
                    // rewritten.
                    if (ele.hasAttribute(strings[23]) || enclosureChange)
                    {
                        if (!enclosureChange)
                            enclosure = ele.getAttribute(strings[23]);
                        if (!this.enclosure.equals(enclosure))
                        {
                            enclosureChange = true;
                            stop = stop || ((inputIndex > 0) && (n > firstIndex));
                        }
                        else
                            enclosureChange = false;
                    }

                    // Non-text tags become their Finale form here; inputText was reset to ""
                    // above, so a symbol that is not found adds nothing to the output.
                    if (!textMode)
                    {
                        if (tagName.equals(strings[17]))
                        {
                            // The dynamics element becomes a symbol name, then a single glyph or a
                            // compound glyph pair.
                            inputText = createFinaleDynamics(createSymbolName(ele));
                        }
                        else if (tagName.equals(strings[46]))
                        {
                            inputText = createFinaleMetronome(ele, true);
                        }
                        else if (tagName.equals(strings[30]))
                        {
                            inputText = createFinaleHarpPedals(ele);
                        }
                        else if (tagName.startsWith(strings[49]))
                        {
                            // see if symbol name in ELEMENT
                            int code;
                            inputText = DomTools.getText(ele);
                            boolean symbolFound = false;
                            if (tagName.equals(strings[42]))
                            {
                                if (inputText.endsWith(strings[47])
                                        || inputText.endsWith(strings[56])
                                        || inputText.endsWith(strings[51]))
                                {
                                    if ((code = MusicFont.getGeneric().getSymbol(
                                            inputText)) > 0)
                                    {
                                        inputText = String.valueOf((char) code);
                                        symbolFound = true;
                                    }
                                }
                            }
                            if ((inputText.length() == 0) || !symbolFound)
                            {
                                // treat as a text string
                                textMode = true;
                                if (tagName.equals(strings[32]))
                                {
                                    inputText = ele.getAttribute(strings[10]) + " "
                                            + inputText;
                                }
                            }
                        }
                        else
                        {
                            // Other tags look up their built symbol name in the generic music
                            // font; a code of 0 or less leaves inputText empty.
                            String symbolName = createSymbolName(ele);
                            int c = MusicFont.getGeneric().getSymbol(symbolName);
                            if (c > 0)
                                inputText = String.valueOf((char) c);
                        }

                        // first set the fontNumber to the default music font
                        fontNumber = layout.getMusicFont().getFont();
                        fontSize = layout.getMusicFont().getSize();
                        // Metronome and harp strings take a text font: a fontKey with prefix
                        // strings[54] is loaded as it is, otherwise the engraver-text variant of
                        // the word font; if loading fails they keep the music font.
                        if (tagName.equals(strings[46]) || tagName.equals(strings[30]))
                        {
                            // swap dynamic text font based on above selection
                            FontInfo fontInfo = new FontInfo(fx, version);
                            boolean ok = false;
                            if (fontKey.startsWith(strings[54]))
                            {
                                ok = fontInfo.loadFont(fontKey, true);
                            }
                            else
                                ok = fontInfo.loadEngraverText(layout.getWordFont()
                                        .getFontName(), true);
                            if (ok)
                            {
                                fontNumber = fontInfo.getCmper();
                                fontSize = layout.getWordFont().getSize();
                            }
                        }
                        else if (tagName.equals(strings[15]))
                        {
                            boolean ok = false;
                            if ((fontKey.equals(strings[61]))
                                    || (layout.getMusicFont().getFontName().equals(strings[61])))
                            {
                                ok = fn.loadFont(strings[61], false);
                                if (ok)
                                {
                                    inputText = Character.toString((char) 0xda);
                                }
                            }
                            FontInfo fontInfo = ok ? fn : new FontInfo(fx, version);
                            if (!ok)
                                ok = fontInfo.loadFont(strings[58], true);
                            if (ok)
                            {
                                fontNumber = fontInfo.getCmper();
                                fontSize = layout.getMusicFont().getSize();
                            }
                        }
                        else if (textMode)
                        {
                            fontNumber = layout.getWordFont().getFont();
                            fontSize = layout.getWordFont().getSize();
                        }

                        // Text made from a symbol tag only gets its real content here, so the
                        // encoding check is run again on that content.
                        if (textMode)
                        {
                            encoding = charsetChooser.getEncoding(inputText);
                            if ((encoding.length() > 0) && (this.encoding.length() > 0)
                                    && !encoding.equals(this.encoding)) // encoding changed
                            {
                                stop = stop || ((inputIndex > 0) && (n > firstIndex));
                            }
                            else if (encoding.length() == 0) // keep previous encoding
                                encoding = this.encoding;
                        }
                    }

                    // The breaking node is not consumed: thisNodeIndex points at it, so the next
                    // nextText call starts with it and stages its attributes again.
                    if (stop)
                    {
                        thisNodeIndex = n;
                        break;
                    }
                    // The node is accepted, so its staged position, alignment and enclosure become
                    // the values for the current string.
                    if (xAttr)
                    {
                        hasDefaultX = true;
                        this.defaultX = defaultX;
                    }
                    if (yAttr)
                    {
                        hasDefaultY = true;
                        this.defaultY = defaultY;
                    }
                    if (relxAttr)
                    {
                        hasRelativeX = true;
                        this.relativeX = relativeX;
                    }
                    if (relyAttr)
                    {
                        hasRelativeY = true;
                        this.relativeY = relativeY;
                    }
                    if (justifyAttr)
                    {
                        this.justify = justify;
                    }
                    if (halignAttr)
                    {
                        this.halign = halign;
                    }
                    if (valignAttr)
                    {
                        this.valign = valign;
                    }
                    if (enclosureChange)
                    {
                        this.enclosure = enclosure;
                    }

                    // An empty encoding never overwrites the stored one, which keeps the last real
                    // encoding across symbol nodes.
                    if (encoding.length() > 0)
                    {
                        this.encoding = encoding;
                    }
                    if (textMode)
                    {
                        // letter font defaults
                        if ((fontKey.length() > 0) || (this.encoding.length() > 0)
                                || lastTag.equals(strings[46])) // word font
                        {
                            if (fontKey.length() == 0)
                                fontKey = defaultFontName;
                            if (fn.loadFontNameEncoding(fontKey, this.encoding))
                            {
                                fontNumber = fn.getCmper();
                            }
                        }
                        // A credit needs both X and Y; returning false here leaves output empty
                        // and ends createAllFinaleText, so the remaining nodes of this credit are
                        // not written.
                        if (isCredit)
                        {
                            if (!hasDefaultX || !hasDefaultY)
                            {
                                // return if credit text does not have X and Y
                                return false;
                            }
                        }
                    }
                    else
                    // not text: symbol or tag
                    {
                        // Loading the chosen symbol font into fn makes fn.carets() below emit that
                        // font; the return value is not checked.
                        fn.load(fontNumber);
                    }

                    // Font size is read only from FIN_2K3 on and only for text. Size 10.4 with a
                    // scaling factor of 2 gives relative 5.2, which rounds to 5 (error 0.2),
                    // against absolute 10 (error 0.4), so relative 5 wins; equal errors also pick
                    // relative.
                    if (version.GE(Version.FIN_2K3))
                    {
                        if (ele.hasAttribute(strings[52]))
                        {
                            {
                                if (textMode)
                                {
                                    double size = DomTools.getDoubleAttribute(ele,
                                            strings[52]);
                                    double relative = size
                                            / Position.getPageScalingFactor();
                                    short relativeSize = (short) Math.round(relative);
                                    short absoluteSize = (short) Math.round(size);
                                    if (Math.abs(size - absoluteSize) < Math.abs(relative
                                            - relativeSize))
                                    {
                                        fontSize = absoluteSize;
                                        fontEfx = Efx.setAbsolute(fontEfx, true);
                                    }
                                    else
                                    {
                                        fontSize = relativeSize;
                                        fontEfx = Efx.setAbsolute(fontEfx, false);
                                    }
                                }
                            }
                        }

                    }
                    // Each style attribute sets or clears its effect bit, and a missing attribute
                    // leaves the bit carried over from the previous node.
                    if (ele.hasAttribute(strings[48]))
                    {
                        if (ele.getAttribute(strings[48]).equals(strings[53]))
                        {
                            fontEfx = Efx.setItalic(fontEfx, true);
                        }
                        else
                        {
                            fontEfx = Efx.setItalic(fontEfx, false);
                        }
                    }
                    if (ele.hasAttribute(strings[31]))
                    {
                        if (ele.getAttribute(strings[31]).equals(strings[39]))
                        {
                            fontEfx = Efx.setBold(fontEfx, true);
                        }
                        else
                        {
                            fontEfx = Efx.setBold(fontEfx, false);
                        }
                    }
                    if (ele.hasAttribute(strings[29]))
                    {
                        if (DomTools.getIntAttribute(ele, strings[29]) > 0)
                        {
                            fontEfx = Efx.setUnderline(fontEfx, true);
                        }
                        else
                        {
                            fontEfx = Efx.setUnderline(fontEfx, false);
                        }
                    }
                    if (ele.hasAttribute(strings[45]))
                    {
                        if (DomTools.getIntAttribute(ele, strings[45]) > 0)
                        {
                            fontEfx = Efx.setStrikeout(fontEfx, true);
                        }
                        else
                        {
                            fontEfx = Efx.setStrikeout(fontEfx, false);
                        }
                    }

                    String sbSpacer = "";
                    // The spacer value is multiplied by 1000 and rounded, so 0.25 becomes
                    // strings[25] followed by "250"; it is written only when carets are in use.
                    if (useCarets && ele.hasAttribute(strings[35]))
                    {
                        double d = DomTools.getDoubleAttribute(ele, strings[35]) * 1000;
                        int i = (int) Math.round(d);
                        sbSpacer = strings[25] + i + "";
                    }
                    // The hidden bit is only ever set here; since fontEfx carries over through the
                    // field, later nodes in the run stay hidden too.
                    if (ele.getAttribute(strings[62]).equals(strings[38]))
                    {
                        fontEfx = Efx.setHidden(fontEfx, true);
                    }
                    // The first node of a string emits full font, size and effect carets; later
                    // nodes emit only what differs from the fields, which still hold the previous
                    // node's values because they are updated just after the append.
                    if (useCarets)
                    {
                        if (sbOutput.length() == 0) // first position
                        {
                            sbOutput.append(fn.carets(fontSize, fontEfx));
                        }
                        else
                        {
                            if (fontNumber != this.fontNumber) // font changed
                                sbOutput.append(fn.carets());
                            if (fontSize != this.fontSize)
                                sbOutput.append(SizeFont.sizeCarets(fontSize));
                            if (fontEfx != this.fontEfx)
                                sbOutput.append(Efx.carets(fontEfx, version));
                        }
                        if (sbSpacer.length() > 0)
                            sbOutput.append(sbSpacer);
                    }
                    // Order matters: the fields are updated only after the caret comparison above,
                    // and thisNodeIndex moves past this node so it is not read again.
                    sbOutput.append(inputText);
                    lastTag = tagName;
                    this.fontSize = fontSize;
                    this.fontEfx = fontEfx;
                    this.fontNumber = fontNumber;
                    thisNodeIndex = n + 1;
                    inputIndex += 1;
                }
                else
                {
                    // skip nodes that are not read as text
                    thisNodeIndex = n + 1;
                }
            }
            // Reaching here means the list ran out; true is returned even when nothing was
            // appended, and createFinaleText decides whether an empty string is written.
            output = sbOutput.toString();
            outputIndex += 1;
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[44]);
        }
    }

    /**
     * Create the Finale symbol for a dynamic from the MusicXML element name.
     * 
     * @param name
     * @return - the symbol we created
     */
    private String createFinaleDynamics(String name)
    {
        try
        {
            String dyn = "";
            // The first nine characters of the built name are dropped; a name shorter than nine
            // throws and is wrapped with strings[92].
            dyn = name.substring(9);
            if (dyn.length() == 0)
                return "";
            int i = dyn.indexOf("");
            if (i > 0)
                dyn = dyn.substring(0, i);
            else if (i == 0)
                return "";
            char c;
            // check for single symbol name
            c = MusicFont.getGeneric().getSymbol(dyn);
            if (c > 0)
            {
                return String.valueOf(c);
            }
            // compound symbols need a special route to create Finale font symbol
            return compoundDynamics.get(dyn);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[92]);
        }
    }

    /**
     * Create the Finale tag from the MusicXML pedal name tag.
     * 
     * @param e
     * @return - the tag as a string
     */
    private String createFinaleHarpPedals(Element e)
    {
        try
        {
            // Eight pedal slots start at their default characters; slot 3 is preset as set because
            // no step in the map points to it, so the final check does not need a child for that
            // slot.
            char[] chars = new char[]
                                    { 0x4f, 0x4f, 0x4f, 0x50, 0x4f, 0x4f, 0x4f, 0x4f };
            boolean[] flags = new boolean[]
                                           { false, false, false, true, false, false,
                                             false, false };
            // Element children carry the pedal settings; text and comment nodes are passed over.
            NodeList nl = e.getChildNodes();
            int n = nl.getLength();
            for (int i = 0; i < n; i++)
            {
                Node node = nl.item(i);
                // no comments or text nodes allowed
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    e = (Element) node;
                    Element step = DomTools.getFirstOfAll(e, strings[89]);
                    Element alter = DomTools.getFirstOfAll(e, strings[90]);
                    String stepName = DomTools.getText(step);
                    // A missing alter reads as -2, which is neither flat, natural nor sharp, so
                    // the whole string becomes empty.
                    int value = DomTools.getIntText(alter, -2);
                    // The index comes from harpPedalStepIndex; any value outside 0 to 7, such as
                    // the map's -1 for an unknown step, is ignored.
                    int index = harpPedalStepIndex.get(stepName);
                    if ((index >= 0) && (index < 8))
                    {
                        // alter -1 writes 'o', +1 writes 'p', and 0 keeps the slot's default
                        // character; in each of these cases the slot is marked as set.
                        if (value == -1)
                            chars[index] = 'o';
                        else if (value == 1)
                            chars[index] = 'p';
                        else if (value != 0)
                            return ""; // only flat, natural, sharp supported
                        flags[index] = true;
                    }
                }
            }
            // If any slot was never set the pedal diagram is incomplete and the result is empty.
            for (int i = 0; i < 8; i++)
                if (!flags[i])
                    return "";
            return new String(chars);
        }
        catch (Exception ex)
        {
            throw new DoletRuntimeException(ex, strings[88]);
        }
    }

    /**
     * Create the metronome string in the magic format.
     * 
     * @param e
     *            - the metronome tag
     * @param useNote
     *            - selects which of two symbol names is looked up for special glyphs
     * @return - the metronome string
     */
    private String createFinaleMetronome(Element e, boolean useNote)
    {
        try
        {
            // A strings[75] child means no metronome text is made at all.
            if (DomTools.getFirstChild(e, strings[75]) != null)
                return "";
            MusicTextFont mtf = MusicTextFont.getFont(strings[74]);
            NodeList nl = e.getElementsByTagName("");
            Element number = DomTools.getFirstChild(e, strings[69]);
            String metsym = "";
            if (number != null)
                metsym = DomTools.getText(number).trim();
            int i = nl.getLength();
            int l = metsym.length();
            // Room for every descendant element, the metsym text and five extra characters; count
            // tracks how much is used, and the tail is trimmed at the end.
            char[] chars = new char[i + l + 5];
            int count = 0;
            boolean parens = e.getAttribute(strings[71]).equals(strings[65]);
            if (parens)
            {
                // A glyph is written at chars[count] but count moves on only if it is non-zero, so
                // a missing glyph leaves no gap and is overwritten by the next write.
                chars[count] = mtf.getSymbol(strings[72]);
                if (chars[count] > 0)
                    count += 1;
            }
            boolean equal = false; // equal symbol added
            // strings[73] nodes add a glyph from their text, with " = " before the second and
            // later ones; strings[76] nodes add a glyph by tag name; every other element adds " =
            // " followed by the metsym text.
            for (i = 0; i < nl.getLength(); i++)
            {
                e = (Element) nl.item(i);
                String name = e.getTagName();
                if (name.equals(strings[73]))
                {
                    if (equal)
                    {
                        chars[count] = ' ';
                        count += 1;
                        chars[count] = '=';
                        count += 1;
                        chars[count] = ' ';
                        count += 1;
                    }
                    chars[count] = mtf.getSymbol(DomTools.getText(e));
                    if (chars[count] > 0)
                        count += 1;
                    equal = true;
                }
                else if (name.equals(strings[76]))
                {
                    chars[count] = mtf.getSymbol(name);
                    if (chars[count] > 0)
                        count += 1;
                }
                else
                {
                    chars[count] = ' ';
                    count += 1;
                    chars[count] = '=';
                    count += 1;
                    chars[count] = ' ';
                    count += 1;
                    // now add the metsym string to our primary character string
                    boolean numeric = true;
                    // Integer.parseInt decides the route; an empty metsym throws, so it takes the
                    // scanning branch, which then adds nothing.
                    try
                    {
                        Integer.parseInt(metsym);
                    }
                    catch (NumberFormatException ee)
                    {
                        numeric = false;
                    }
                    // Numeric text is copied as it is: "120" adds '1', '2', '0'.
                    if (numeric)
                    {
                        for (int k = 0; k < l; k++)
                        {
                            chars[count] = metsym.charAt(k);
                            count++;
                        }
                    }
                    else
                    {
                        int j = metsym.length();
                        for (int m = 0; m < j; m++)
                        {
                            char ct = metsym.charAt(m);
                            // A 'c' starts one of four sequences, checked longest first among the
                            // first two; each matched sequence is replaced by one glyph chosen by
                            // useNote and the index skips its remaining characters; an unmatched
                            // 'c' is kept.
                            if (ct == 'c')
                            {
                                boolean found = false;
                                if ((metsym.length() >= (m + 3))
                                        && ((metsym.substring(m, m + 3)).equals(strings[78])))
                                {
                                    chars[count] = mtf
                                            .getSymbol(useNote ? strings[66]
                                                    : strings[78]);
                                    if (chars[count] > 0)
                                    {
                                        found = true;
                                        count += 1;
                                        m += 2;
                                    }
                                }
                                else if ((metsym.length() >= (m + 2))
                                        && ((metsym.substring(m, m + 2)).equals(strings[67])))
                                {
                                    chars[count] = mtf
                                            .getSymbol(useNote ? strings[66]
                                                    : strings[78]);
                                    if (chars[count] > 0)
                                    {
                                        found = true;
                                        count += 1;
                                        m += 1;
                                    }
                                }
                                else if ((metsym.length() >= (m + 2))
                                        && ((metsym.substring(m, m + 2)).equals(strings[66])))
                                {
                                    chars[count] = 'c';
                                    found = true;
                                    count += 1;
                                    m += 1;
                                }
                                else if ((metsym.length() >= (m + 5))
                                        && ((metsym.substring(m, m + 5)).equals(strings[68])))
                                {
                                    chars[count] = mtf
                                            .getSymbol(useNote ? strings[66]
                                                    : strings[78]);
                                    count += 1;
                                    m += 4;
                                    found = true;
                                }
                                if (!found)
                                {
                                    // output a lowercase c as a c
                                    chars[count] = ct;
                                    count++;
                                }
                            }
                            else if (ct == 'M')
                            {
                                // An 'M' starting strings[64] becomes that glyph; a lone 'M' or
                                // one whose glyph is missing is dropped.
                                if ((metsym.length() >= (m + 4))
                                        && ((metsym.substring(m, m + 4)).equals(strings[64])))
                                {
                                    chars[count] = mtf.getSymbol(strings[64]);
                                    if (chars[count] > 0)
                                    {
                                        count += 1;
                                        m += 3;
                                    }
                                }
                                // otherwise the M is skipped
                            }
                            else
                            {
                                // Any other character is kept only if the metronome font has a
                                // name for it.
                                if (mtf.hasName(ct))
                                {
                                    chars[count] = ct;
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
            // Closing symbol, written only when the opening one was requested through the
            // strings[71] attribute.
            if (parens)
            {
                chars[count] = mtf.getSymbol(strings[70]);
                if (chars[count] > 0)
                    count += 1;
            }
            // convert the character array
            if (count < chars.length)
            {
                char[] outputChars = new char[count];
                for (int k = 0; k < count; k++)
                    outputChars[k] = chars[k];
                return new String(outputChars);
            }
            return new String(chars);
        }
        catch (Exception ex)
        {
            throw new DoletRuntimeException(ex, strings[77]);
        }
    }

    /**
     * Create the symbol string from the MusicXML element name.
     * 
     * @param ele
     * @return - a string of the symbol name for the XML element
     */
    private String createSymbolName(Element ele)
    {
        try
        {
            String symbol = "";
            StringBuffer sbSymbol = new StringBuffer("");
            // A null element gives an empty name, which the symbol lookups in nextText then fail
            // to find.
            if (ele == null)
                return "";
            Element child;
            String tagName = ele.getTagName();
            // Dynamics names are strings[9] followed by each element child's tag name, or its text
            // for strings[18] children; for children a and b the result is strings[9]+"a"+"b",
            // which createFinaleDynamics cuts after nine characters.
            if (tagName.equals(strings[17]))
            {
                sbSymbol.append(strings[9]);
                NodeList nl = ele.getChildNodes();
                int i = 0;
                int n = nl.getLength();
                while (i < n)
                {
                    Node node = nl.item(i);
                    // no comments or text nodes allowed
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        child = (Element) node;
                        if ((child.getTagName()).equals(strings[18]))
                        {
                            sbSymbol.append(DomTools.getText(child));
                        }
                        else
                            sbSymbol.append(child.getTagName());
                    }
                    i++;
                }
                return sbSymbol.toString();
            }

            // These names are a fixed prefix plus the strings[10] attribute; an absent attribute
            // adds an empty string.
            if (tagName.equals(strings[8]))
            {
                sbSymbol.append(strings[19]);
                sbSymbol.append(ele.getAttribute(strings[10]));
                return sbSymbol.toString();
            }
            if (tagName.equals(strings[11]))
            {
                sbSymbol.append(strings[13]);
                // getAttributeNode tells an absent attribute from an empty one: absent adds
                // strings[20], and present adds its value even if empty.
                if (ele.getAttributeNode(strings[10]) == null)
                {
                    sbSymbol.append(strings[20]);
                }
                else
                    sbSymbol.append(ele.getAttribute(strings[10]));

                return sbSymbol.toString();
            }
            // These tags are looked up by their own tag name.
            if (tagName.equals(strings[14]) || tagName.equals(strings[16]))
            // constants as strings so we have a symbol to look up
            {
                sbSymbol.append(tagName);
                return sbSymbol.toString();
            }
            if (tagName.equals(strings[15]))
            {
                sbSymbol.append(strings[15]);
            }
            // Any tag not matched above gives an empty name.
            return sbSymbol.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[12]);
        }
    }

    /**
     * Create a score expression.
     * */
    private boolean createScoreExpression(TextExpression expressionFont)
    {
        try
        {
            // Single-element mode already set placement, offset and staff; otherwise they are read
            // from input, with the staff child converted to zero-based, or left at "", 0 and 0 for
            // the node-list constructor.
            if (!singleElement && input != null) // placement, offset and staff not set by the constructor
            {
                placement = input.getAttribute(strings[80]);
                Element child = DomTools.getFirstChild(input, strings[87]);
                this.offset = 0;
                if (child != null)
                    offset = DomTools.getIntText(child);
                child = DomTools.getFirstChild(input, strings[86]);
                this.staff = 0;
                if (child != null)
                    staff = DomTools.getIntText(child) - 1;
            }
            // create score expressions
            ScoreExpression scoreExpression = new ScoreExpression(fx, version);
            scoreExpression.setDynumber(expressionFont.getCmper());
            scoreExpression.setShapeObject(false);
            scoreExpression.setListInst(true);
            // part must be non-null, as set by createAllText(short, int, PartFromXml); the staff
            // offset is added to the part's first slot to find the instrument.
            short inst = fx.slotToInst((short) (this.part.getStartSlot() + this.staff));
            // From FIN_2K8 on the instrument goes into the staff list; earlier versions store it
            // as a list number.
            if (version.GE(Version.FIN_2K8))
            {
                scoreExpression.setStaffList(inst);
            }
            else
                // old style
                scoreExpression.setListNum(inst);

            // Offsets of 48 EDUs or more set the vector-start flag.
            if (this.edus >= 48)
                scoreExpression.setVectorStart(true);
            // Horizontal and vertical placement come from the Position helpers, using the part's
            // divisions and the line count of the staff.
            scoreExpression.setPosadd(Position.getFinalePosadd(defaultX, relativeX,
                    edus, offset, this.part.getDivisions()));
            scoreExpression.setLineadd(Position.getFinaleY(hasDefaultY, defaultY,
                    relativeY, placement, this.part.getStaffLines(this.staff)));
            boolean result = scoreExpression.create(this.finaleMeasure, (short) -1);
            // A new score expression also marks its measure as holding expressions, by loading,
            // flagging and saving its MeasureSpec.
            if (result) // update MeasureSpec of this measure
            {
                MeasureSpec measureSpec = new MeasureSpec(fx, version);
                measureSpec.load(this.finaleMeasure);
                measureSpec.setDynam(true);
                measureSpec.save();
            }
            return result;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[85]);
        }
    }

    /**
     * Create a staff expression.
     * 
     * @param expressionFont
     * */
    private boolean createStaffExpression(TextExpression expressionFont)
    {
        try
        {
            // A cmper of 0 means no usable text expression was created or loaded, so nothing is
            // attached.
            if (expressionFont.getCmper() == 0)
            {
                // no plain finale font in document
                return false;
            }
            // The fields hold raw position values; they are scaled into Finale units by the EVPU
            // factor before use.
            String placement = singleElement ? this.placement : this.input.getAttribute(strings[80]);
            double defaultX = this.defaultX * Position.getEvpuFactor();
            double defaultY = this.defaultY * Position.getEvpuFactor();
            double relativeX = this.relativeX * Position.getEvpuFactor();
            double relativeY = this.relativeY * Position.getEvpuFactor();
            StaffExpression staffExpression = new StaffExpression(fx);
            staffExpression.setDynumber(expressionFont.getCmper());
            staffExpression.setTextObject(true);
            double d = -120;
            // From FIN_2K4 on, a given default Y is used with relative Y added; otherwise
            // placement strings[81] starts at 24 and any other at -120. For example, a scaled
            // default Y of 40 plus relative Y of -10 gives a line offset of 30.
            if (version.GE(Version.FIN_2K4)) // use page relative
            {
                if (this.hasDefaultY)
                    staffExpression
                            .setLineadd((short) Math.round((defaultY + relativeY)));
                else if (placement.equals(strings[81]))
                    staffExpression
                            .setLineadd((short) Math.round(24 + relativeY));
                else
                    staffExpression.setLineadd((short) Math.round((d + relativeY)));
            }
            else
            // use default position
            {
                // Older versions ignore default Y: relative Y is used directly if given (and
                // placement strings[82] also sets note-below), else a fixed 72 or -100 depending
                // on placement.
                if (hasRelativeY)
                {
                    if (placement.equals(strings[82]))
                    {
                        staffExpression.setNoteBelow(true);
                    }
                }
                if (hasRelativeY)
                    staffExpression.setLineadd((short) Math.round((relativeY)));
                else if (placement.equals(strings[81]))
                    staffExpression.setLineadd((short) 72);
                else
                    staffExpression.setLineadd((short) -100);
            }
            staffExpression.setPosadd((short) Math.round(defaultX + relativeX));
            // The expression is attached to the entry number, and on success the entry is flagged
            // as having staff-expression detail.
            boolean result = staffExpression.create(this.entry.getEntnum(), (short) -1);
            if (result)
            {
                entry.setStaffExprDetail(true);
            }
            return result;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[83]);
        }
    }

    /**
     * Create the next Finale text string with font and size info.
     * 
     * @return boolean - true on a new Finale string, false when we are done
     */
    private boolean createFinaleText()
    {
        try
        {
            // Credits go to PageText with the stored position and alignment; an empty output
            // writes nothing.
            if (isCredit)
            {
                if (output.length() == 0) // if there is no string to write
                    return false;
                PageText pageText = new PageText(fx, version);
                return pageText.addCredit(output, encoding, defaultX, defaultY, justify,
                        halign, valign, this.page);
            }

            TextExpression expressionFont;
            // An empty string is still written when it is the first one and sound is present, so
            // the sound has an expression to hang on; later empty strings are skipped.
            if ((output.length() == 0) && ((outputIndex > 1) || !useSound))
            {
                // if there is no string to write
                return false;
            }

            // in any case, create a new text-font, update required fields
            expressionFont = new TextExpression(fx, version);
            // The formatting key looks up an existing expression in the importer's map; only
            // values above 0 count as found, and a new expression is stored under the key after it
            // is created.
            String key = toString();
            short fromHash = (short) importer.getTextExpressions().get(key);
            boolean result;
            if (fromHash > 0)
            {
                result = expressionFont.load(fromHash);
            }
            else
            {
                expressionFont.setText(output);
                expressionFont.setSizeFont(SizeFont.set(fontSize, fontNumber));
                expressionFont.setEfx(fontEfx);
                short width = importer.getEnclosureWidth();
                // Sound is attached only to the first string of the run, so splitting an element
                // into several strings does not repeat it.
                if (outputIndex == 1) // on the first string, write the sound only once
                {
                    result = expressionFont.addDirection(encoding, sound, enclosure,
                            justify, width);
                }
                else
                {
                    // outputIndex > 1
                    result = expressionFont.addDirection(encoding, null, enclosure,
                            justify, width);
                }
                if (result)
                {
                    importer.getTextExpressions().put(key, expressionFont.getCmper());
                }
            }
            // An entry target gives a staff expression; otherwise a score expression at
            // finaleMeasure.
            if (result)
            {
                if (entry != null)
                {
                    result = createStaffExpression(expressionFont);
                }
                else
                {
                    // measure or score
                    result = createScoreExpression(expressionFont);
                }
            }
            return result;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[0]);
        }
    }

    /**
     * By the time we get here, everything should be set up and we should be in the
     * right measure (for directions). Write out a list of all symbols for this
     * element.
     */
    private void createAllFinaleText()
    {
        try
        {
            // The counters are reset so that each createAllText call reruns the whole node list
            // from the start.
            useSound = sound == null ? false : sound.parse();
            inputIndex = 0;
            outputIndex = 0;
            thisNodeIndex = 0;
            // Stops when the nodes run out or nextText returns false; a failed createFinaleText
            // does not stop later strings.
            do
            {
                if (isDone())
                    break;
                if (!nextText()) // read the next output string
                    break;
                createFinaleText();
            }
            while (true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[91]);
        }
    }

    /**
     * Write the converted text as credit.
     */
    public void createAllText()
    {
        try
        {
            // No entry and no part: only credit input can be written this way, since a non-credit
            // string would reach createScoreExpression with a null part.
            entry = null;
            this.finaleMeasure = 0;
            this.edus = 0;
            this.part = null;
            createAllFinaleText();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[79]);
        }
    }

    /**
     * Write the converted text as a score expression.
     * 
     * @param measure
     *            - the Finale measure number
     * @param edus
     *            - the edus
     * @param part
     *            - the part from XML
     */
    public void createAllText(short measure, int edus, PartFromXml part)
    {
        try
        {
            // With entry null, createFinaleText routes each string to a score expression in this
            // measure and part.
            entry = null;
            this.finaleMeasure = measure;
            this.edus = edus;
            this.part = part;
            createAllFinaleText();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[93]);
        }
    }

    /**
     * Write the converted text as a staff expression.
     * 
     * @param finaleEntry
     *            - the Entry object, which is used for default positions and staff
     *            number
     */
    public void createAllText(Entry finaleEntry)
    {
        try
        {
            // A non-null entry routes each string to a staff expression attached to it.
            entry = finaleEntry;
            this.finaleMeasure = 0;
            this.edus = 0;
            this.part = null;
            createAllFinaleText();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[84]);
        }
    }

    /**
     * Used to test whether the non-dynamic and non-symbol text setup is unchanged.
     * 
     * @return - a string consisting of the relevant formatting info for the text.
     */
    @Override
    public String toString()
    {
        try
        {
            StringBuffer sb = new StringBuffer("");
            sb.append(strings[103]);
            sb.append(output);
            sb.append("");
            // Before FIN_2K4 the font number, effects and size go into the key; later versions
            // carry them as caret codes inside output.
            if (version.LT(Version.FIN_2K4))
            {
                sb.append(strings[109]);
                sb.append(fontNumber);
                sb.append(strings[105]);
                sb.append(fontEfx);
                sb.append(strings[98]);
                sb.append(fontSize);
            }
            sb.append(strings[110]);
            // A null sound, as in single non-sound elements, adds nothing to the key.
            if (sound != null)
                sb.append(sound.toString());
            sb.append(strings[101]);
            sb.append(encoding);
            sb.append(strings[94]);
            sb.append(enclosure);
            sb.append(strings[99]);
            sb.append(justify);
            sb.append("");
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[108]);
        }
    }

    /**
     * Used to test whether the non-dynamic and non-symbol text setup is unchanged.
     * 
     * @param expression
     * @return - a string consisting of the relevant formatting info for the text.
     */
    public static String toString(Pdk fx, TextExpression expression)
    {
        try
        {
            StringBuffer sb = new StringBuffer("");
            String text = "";
            String encoding = "";
            boolean oldStyle;
            sb.append(InputText.strings[103]);
            // The version is tested in the assignment itself; old versions read text, font,
            // effects, size and encoding straight from the expression.
            if (oldStyle = expression.getVersion().LT(Version.FIN_2K4))
            {
                sb.append(expression.getText());
                sb.append(InputText.strings[106]);
                sb.append(expression.getFont());
                sb.append(InputText.strings[105]);
                sb.append(expression.getEfx());
                sb.append(InputText.strings[98]);
                sb.append(expression.getSize());
                encoding = expression.getEncoding();
            }
            if (!oldStyle)
            // 2004 or greater
            {
                // include text and encoding
                TextBlock textBlock = new TextBlock(fx, expression.getVersion());
                // Newer versions load the text through its TextBlock and RawText; if either load
                // fails, text and encoding stay empty.
                if (textBlock.load(expression.getTextIDKey()))
                {
                    RawText rawText = new RawText(fx, expression.getVersion(),
                            textBlock.getTextTag());
                    if (rawText.load(textBlock.getTextID()))
                    {
                        text = rawText.getText();
                        encoding = rawText.getEncoding();
                    }
                }
                sb.append(text);
                sb.append("");
            }
            sb.append(InputText.strings[100]);
            sb.append(InputSound.toString(fx, expression));
            sb.append(InputText.strings[101]);
            sb.append(encoding);
            // The enclosure defaults to strings[7]; a new-style enclosure maps two sides to
            // strings[26] or strings[104] and one side to strings[36] or strings[95], split by
            // equal aspect, and any other side count to strings[102].
            String enclosure = InputText.strings[7];
            if (expression.isNewEnclosure())
            {
                TextExpEnclosure textEnc = new TextExpEnclosure(fx);
                if (textEnc.load(expression.getCmper()))
                {
                    Enclosure enc = textEnc.getEnclosure();
                    if (enc.getSides() == 2)
                    {
                        enclosure = enc.isEqualAspect() ? InputText.strings[26]
                                : InputText.strings[104];
                    }
                    else if (enc.getSides() == 1)
                    {
                        enclosure = enc.isEqualAspect() ? InputText.strings[36]
                                : InputText.strings[95];
                    }
                    else
                        enclosure = strings[102];
                }
            }
            sb.append(InputText.strings[94]);
            sb.append(enclosure);
            // Justify is strings[5], strings[96] or strings[97] only when measure and note
            // alignment agree on 0, 1 or 2; mixed values give strings[102].
            String justify = InputText.strings[102];
            if ((expression.getMeasExprAlign() == 0)
                    && (expression.getNoteExprAlign() == 0))
            {
                justify = InputText.strings[5];
            }
            else if ((expression.getMeasExprAlign() == 1)
                    && (expression.getNoteExprAlign() == 1))
            {
                justify = InputText.strings[96];
            }
            else if ((expression.getMeasExprAlign() == 2)
                    && (expression.getNoteExprAlign() == 2))
            {
                justify = InputText.strings[97];
            }
            sb.append(InputText.strings[99]);
            sb.append(justify);
            sb.append("");
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, InputText.strings[107]);
        }
    }

    // begin strings
    // ****************************************************************************

    private static StringIntHashMap      harpPedalStepIndex        = new StringIntHashMap(
                                                                           -1);

    /**
     * Each entry is passed through toChars and then toText at class initialization; code elsewhere
     * refers to entries by index, so the order must be kept.
     */
    private final static String[]        strings                   = { toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")),
            toText(toChars("")), toText(toChars("")),
            toText(toChars("")) };

    /**
     * Runs after the strings table is built, since static initializers run in textual order; both
     * maps are locked once filled.
     */
    static
    {
        compoundDynamics = new StringStringHashMap();
        compoundDynamics.put(toText(toChars("")), new String(ffffff));
        compoundDynamics.put(toText(toChars("")), new String(fffff));
        compoundDynamics.put(toText(toChars("")), new String(pppppp));
        compoundDynamics.put(toText(toChars("")), new String(ppppp));
        compoundDynamics.put(toText(toChars("")), new String(rfz));
        compoundDynamics.put(toText(toChars("")), new String(rf));
        compoundDynamics.put(toText(toChars("")), new String(sff));
        compoundDynamics.put(toText(toChars("")), new String(ffz));
        compoundDynamics.put(toText(toChars("")), new String(sfff));
        compoundDynamics.put(toText(toChars("")), new String(fffz));
        // The sfffz value is built from an empty char array.
        compoundDynamics.put(toText(toChars("")), new String(sfffz));
        compoundDynamics.lock();

        // Slot 3 is never assigned a step, which matches its preset flag in
        // createFinaleHarpPedals.
        harpPedalStepIndex.put("", 0);
        harpPedalStepIndex.put("", 1);
        harpPedalStepIndex.put("", 2);
        harpPedalStepIndex.put("", 4);
        harpPedalStepIndex.put("", 5);
        harpPedalStepIndex.put("", 6);
        harpPedalStepIndex.put("", 7);
        harpPedalStepIndex.lock();
    }
    // ****************************************************************************

    /**
     * First step of decoding a stored string: a single character is masked.
     */
    private static char[] toChars(String in)
    {
        // Works on a copy of the input characters; arrays of length 0 or 2 and more come back
        // unchanged on the first pass.
        char[] out = in.toCharArray();
        int n;
        do
        {
            n = out.length;
            if (n >= 2 || n == 0)
            {
                return out;
            }
        }
        while (n == 0);
        // Only a one-character array gets here, and its character is XORed with 0x3b.
        out[0] ^= 0x3b;
        return out;
    }

    /**
     * Second step of decoding a stored string: every character is masked with a
     * rotating key.
     */
    private static String toText(char[] chars)
    {
        int i = 0;
        if (chars.length > 0) do
        {
            int key;
            // The key cycles through five values by position, so position 7 (7 % 5 = 2) uses 93.
            switch (i % 5)
            {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        // Interning makes equal decoded strings share one instance; an empty array returns the
        // empty string.
        return new String(chars).intern();
    }

}
