package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The layout of a MusicXML file as the import reads it from the defaults and
 * the print elements: the default music and word fonts, the pages (size and
 * margins), the systems (margins and distances) and the staves of each system
 * (size and distance, a StaffSet each). Sizes on the page come from tenths by
 * the file's scaling; sizes within a staff by the EVPUs of a tenth of a staff
 * space (Position). The document's own default fonts are the fonts where the
 * file gives none.
 */
final class Layout {

    private static final String SCALING = "scaling";
    private static final String MILLIMETERS = "millimeters";
    private static final String TENTHS = "tenths";
    private static final String PAGE_LAYOUT = "page-layout";
    private static final String PAGE_HEIGHT = "page-height";
    private static final String PAGE_WIDTH = "page-width";
    private static final String PAGE_MARGINS = "page-margins";
    private static final String LEFT_MARGIN = "left-margin";
    private static final String RIGHT_MARGIN = "right-margin";
    private static final String TOP_MARGIN = "top-margin";
    private static final String BOTTOM_MARGIN = "bottom-margin";
    private static final String SYSTEM_LAYOUT = "system-layout";
    private static final String SYSTEM_MARGINS = "system-margins";
    private static final String SYSTEM_DISTANCE = "system-distance";
    private static final String TOP_SYSTEM_DISTANCE = "top-system-distance";
    private static final String STAFF_DISTANCE = "staff-distance";
    private static final String STAFF_SIZE = "staff-size";
    private static final String MUSIC_FONT = "music-font";
    private static final String WORD_FONT = "word-font";
    private static final String FONT_FAMILY = "font-family";
    private static final String FONT_SIZE = "font-size";
    private static final String FONT_STYLE = "font-style";
    private static final String FONT_WEIGHT = "font-weight";
    private static final String ITALIC = "italic";
    private static final String BOLD = "bold";
    private static final String TYPE = "type";
    private static final String ODD = "odd";
    private static final String EVEN = "even";
    private static final String BOTH = "both";

    /** Indexes of a page layout: size, and margins as the page record keeps them. */
    static final int HEIGHT = 0;
    static final int WIDTH = 1;
    /** From the page's top edge, negative downwards. */
    static final int MARGIN_TOP = 2;
    static final int MARGIN_LEFT = 3;
    /** From the page's right edge, negative leftwards. */
    static final int MARGIN_RIGHT = 4;
    static final int MARGIN_BOTTOM = 5;
    private static final int PAGE_VALUES = 6;

    /** A value the file does not give. */
    static final short NOT_SET = Short.MIN_VALUE;

    /** Indexes of a system layout: margins from the page's, and distances. */
    static final int SYSTEM_LEFT = 0;
    /** From the page's right margin, negative leftwards. */
    static final int SYSTEM_RIGHT = 1;
    /** From the system above. */
    static final int SYSTEM_SPACE = 2;
    /** From the page's top margin, for the first system of a page. */
    static final int SYSTEM_TOP = 3;
    private static final int SYSTEM_VALUES = 4;

    private final Pdk fx;
    private final Version version;
    private final DefaultFontPrefs musicFont;
    private final DefaultFontPrefs wordFont;

    /** EVPUs on the page in a tenth of the file's staff space. */
    private double pageEvpus = Position.defaultEvpuFactor;

    /** Page layouts by page (1-based). */
    private final Map<Integer, short[]> pages = new HashMap<Integer, short[]>();
    /** The defaults' page layouts of odd (right-hand) and even pages. */
    private short[] oddPages = empty(PAGE_VALUES);
    private short[] evenPages = empty(PAGE_VALUES);
    /** System layouts by system (1-based), the defaults at 0. */
    private final Map<Integer, short[]> systems = new HashMap<Integer, short[]>();
    /** The staves of each system by system number (index 0 unused). */
    private final ArrayList<StaffSet> staffSets = new ArrayList<StaffSet>();
    /** The first measure of each system and the first system of each page, as the parts start them. */
    private final Map<Integer, Short> systemStarts = new HashMap<Integer, Short>();
    private final Map<Integer, Short> pageStarts = new HashMap<Integer, Short>();

    /**
     * The layout with the document's default music and word fonts.
     */
    public Layout(Pdk fx, Version version) {
        this.fx = fx;
        this.version = version;
        // Started here, system 1 is always on page 1 from measure 1, even with no print elements.
        // Since the first start wins, no part can move it later.
        startSystem((short)1, (short)1, (short)1);
        this.musicFont = new DefaultFontPrefs(fx, version);
        this.musicFont.load(FinaleFromXml.FONT_MUSIC);
        this.wordFont = new DefaultFontPrefs(fx, version);
        this.wordFont.load(FinaleFromXml.FONT_TEXT);
    }

    /** The music font: the file's where it gives one, else the document's. */
    public DefaultFontPrefs getMusicFont() {
        return musicFont;
    }

    /** The font of words: the file's where it gives one, else the document's. */
    public DefaultFontPrefs getWordFont() {
        return wordFont;
    }

    /**
     * The staves of the systems, by system number (1-based; a system the file
     * lays out no staves of may be null).
     */
    public ArrayList<StaffSet> getStaffSets() {
        return staffSets;
    }

    /**
     * Reads the file's defaults: its scaling, fonts, and the page and system
     * layouts of all pages and systems.
     *
     * @param defaults the defaults element, or null
     */
    public void loadFromDefaults(Element defaults) {
        // This is reset even without defaults, so the staff factor of an earlier file does not
        // carry over. Staff distances use this factor, not the page scaling.
        Position.setEvpuFactor(Position.defaultEvpuFactor);
        if (defaults == null) {
            return;
        }
        Element scaling = DomTools.getFirstChild(defaults, SCALING);
        if (scaling != null) {
            double mm = DomTools.getDoubleText(DomTools.getFirstChild(scaling, MILLIMETERS), 0);
            double tenths = DomTools.getDoubleText(DomTools.getFirstChild(scaling, TENTHS), 0);
            if (mm > 0 && tenths > 0) {
                // The result is millimetres per tenth over millimetres per EVPU, which is EVPUs
                // per tenth. It must be set before the page and system layouts below are read,
                // since they convert with it.
                pageEvpus = mm / tenths / FinaleToXml.MM_PER_EVPU;
            }
        }
        Element page = DomTools.getFirstChild(defaults, PAGE_LAYOUT);
        if (page != null) {
            // Each side starts from NOT_SET, so a value the defaults do not give stays unset for
            // it.
            oddPages = readPage(page, empty(PAGE_VALUES), ODD);
            evenPages = readPage(page, empty(PAGE_VALUES), EVEN);
        }
        Element system = DomTools.getFirstChild(defaults, SYSTEM_LAYOUT);
        if (system != null) {
            loadSystem(system, 0, true);
        }
        loadFont(DomTools.getFirstChild(defaults, MUSIC_FONT), musicFont);
        loadFont(DomTools.getFirstChild(defaults, WORD_FONT), wordFont);
    }

    /**
     * A font element's (or a text's) family (the first named), size and style
     * into a default font; what it does not give stays as it is.
     */
    static void loadFont(Element font, DefaultFontPrefs prefs) {
        if (font == null) {
            return;
        }
        // Only the first family of a comma list is used. An empty attribute leaves the name as it
        // is.
        String family = font.getAttribute(FONT_FAMILY).split(",")[0].trim();
        if (family.length() > 0 && !family.equals(prefs.getFontName())) {
            prefs.setFontName(family);
        }
        // a size by name (small, large...) keeps the size
        double size = DomTools.getDoubleAttribute(font, FONT_SIZE, -1);
        if (size > 0) {
            prefs.setSize((short)Math.round(size));
        }
        short efx = prefs.getEfx();
        if (font.hasAttribute(FONT_STYLE)) {
            // A given style other than italic clears italic, and a given weight other than bold
            // clears bold.
            efx = Efx.setItalic(efx, font.getAttribute(FONT_STYLE).equals(ITALIC));
        }
        if (font.hasAttribute(FONT_WEIGHT)) {
            efx = Efx.setBold(efx, font.getAttribute(FONT_WEIGHT).equals(BOLD));
        }
        prefs.setEfx(efx);
    }

    /**
     * Reads the page layout of a page.
     *
     * @param page the page number (1-based)
     * @param system the number of the page's first system
     */
    public void loadFromPageLayout(Element pageLayout, short page, short system) {
        // The clone keeps the inherited array, which may be an earlier page's or the side's
        // defaults, unchanged. Page 2 is even, page 3 odd.
        pages.put(Integer.valueOf(page), readPage(pageLayout, getPageLayout(page).clone(),
                page % 2 == 0 ? EVEN : ODD));
    }

    /** A page layout over the values of a page, with the margins for its side (odd or even). */
    private short[] readPage(Element pageLayout, short[] values, String side) {
        double height = DomTools.getDoubleText(DomTools.getFirstChild(pageLayout, PAGE_HEIGHT), -1);
        double width = DomTools.getDoubleText(DomTools.getFirstChild(pageLayout, PAGE_WIDTH), -1);
        if (height >= 0) {
            values[HEIGHT] = pageEvpus(height);
        }
        if (width >= 0) {
            values[WIDTH] = pageEvpus(width);
        }
        for (Element margins : FinaleFromXml.children(pageLayout, PAGE_MARGINS)) {
            String type = margins.getAttribute(TYPE);
            // Margins with no type, or with type both, count for either side. A later matching
            // element overrides an earlier one.
            if (type.length() > 0 && !type.equals(BOTH) && !type.equals(side)) {
                continue;
            }
            setIfGiven(values, MARGIN_LEFT, margins, LEFT_MARGIN, 1);
            setIfGiven(values, MARGIN_RIGHT, margins, RIGHT_MARGIN, -1);
            setIfGiven(values, MARGIN_TOP, margins, TOP_MARGIN, -1);
            setIfGiven(values, MARGIN_BOTTOM, margins, BOTTOM_MARGIN, 1);
        }
        return values;
    }

    /**
     * Reads the system layout of a system.
     *
     * @param system the system number (1-based)
     * @param newPage whether the system starts a page: only then does its
     *            distance from the page's top margin count
     */
    public void loadFromSystemLayout(Element systemLayout, short system, boolean newPage) {
        loadSystem(systemLayout, system, newPage);
    }

    private void loadSystem(Element systemLayout, int system, boolean readTop) {
        // A system read a second time, for instance once per part, is changed in place so its
        // values merge. A new system starts from a clone, so the earlier system it inherits from
        // is left as it was.
        short[] values = systems.containsKey(Integer.valueOf(system))
                ? systems.get(Integer.valueOf(system)) : getSystemLayout(system).clone();
        Element margins = DomTools.getFirstChild(systemLayout, SYSTEM_MARGINS);
        if (margins != null) {
            setIfGiven(values, SYSTEM_LEFT, margins, LEFT_MARGIN, 1);
            setIfGiven(values, SYSTEM_RIGHT, margins, RIGHT_MARGIN, -1);
        }
        setIfGiven(values, SYSTEM_SPACE, systemLayout, SYSTEM_DISTANCE, 1);
        // The defaults, at system 0, always read it.
        if (readTop) {
            setIfGiven(values, SYSTEM_TOP, systemLayout, TOP_SYSTEM_DISTANCE, 1);
        }
        systems.put(Integer.valueOf(system), values);
    }

    /**
     * The layout of a page: {@link #HEIGHT}, {@link #WIDTH} and the margins
     * ({@link #MARGIN_TOP} ...) in EVPUs, as the page's own layout, the
     * nearest page before it on the same side, or the defaults for its side
     * give them; {@link #NOT_SET} where none does.
     */
    public short[] getPageLayout(int page) {
        // The loop steps by 2 to stay on one side: page 5 looks at 5, 3 and 1, then at the odd
        // defaults. The array is shared, so a caller that changes it must clone it first.
        for (int p = page; p >= 1; p -= 2) {
            short[] values = pages.get(Integer.valueOf(p));
            if (values != null) {
                return values;
            }
        }
        return page % 2 == 0 ? evenPages : oddPages;
    }

    /**
     * The layout of a system: {@link #SYSTEM_LEFT}, {@link #SYSTEM_RIGHT},
     * {@link #SYSTEM_SPACE} and {@link #SYSTEM_TOP} in EVPUs, as the system's
     * own layout, the nearest system before it, or the defaults give them;
     * {@link #NOT_SET} where none does.
     */
    public short[] getSystemLayout(int system) {
        // The loop reaches 0, where the defaults are kept. Only a fresh empty layout is unshared.
        for (int s = system; s >= 0; s--) {
            short[] values = systems.get(Integer.valueOf(s));
            if (values != null) {
                return values;
            }
        }
        return empty(SYSTEM_VALUES);
    }

    /**
     * A system starts at a measure, on a page; the first part to start it
     * says where.
     */
    public void startSystem(short system, short page, short measure) {
        if (!systemStarts.containsKey(Integer.valueOf(system))) {
            systemStarts.put(Integer.valueOf(system), Short.valueOf(measure));
        }
        if (!pageStarts.containsKey(Integer.valueOf(page))) {
            pageStarts.put(Integer.valueOf(page), Short.valueOf(system));
        }
    }

    /**
     * Writes the layout into the document: a record of each page (its size,
     * margins and first system) and of each system (its margins, the top of
     * a page's first system, the staff height the file's scaling gives, its
     * measures), the staves' sizes of a system where the file gives them (in
     * the system's staff list), and the default music and word fonts.
     *
     * @param measureCount the number of measures of the score
     */
    public void save(short measureCount) {
        // Systems must be numbered 1 to systemCount without gaps; systemStarts.get needs every one
        // of them to have been started.
        int systemCount = systemStarts.size();
        for (int s = 1; s <= systemCount; s++) {
            short[] values = getSystemLayout(s);
            StaffSystemSpec system = new StaffSystemSpec(fx, version);
            system.setLeft(given(values[SYSTEM_LEFT]));
            system.setRight(given(values[SYSTEM_RIGHT]));
            // Only a page's first system gets a top distance. It is stored negative, as it runs
            // downwards.
            if (pageStarts.containsValue(Short.valueOf((short)s))) {
                system.setTop((short)-given(values[SYSTEM_TOP]));
            }
            system.setStaffHeight((short)Math.round(FinaleToXml.STAFF_TENTHS * pageEvpus));
            system.setPercent((short)100);
            system.setStartMeas(systemStarts.get(Integer.valueOf(s)).shortValue());
            // The end is exclusive: it is the next system's first measure. With systems starting
            // at 1 and 5 in 12 measures, they end at 5 and 13.
            system.setEndMeas(s < systemCount ? systemStarts.get(Integer.valueOf(s + 1)).shortValue()
                    : (short)(measureCount + 1));
            system.create((short)s);
            saveStaffSizes((short)s);
        }
        // Pages are likewise numbered 1 to pageStarts.size() without gaps.
        for (int p = 1; p <= pageStarts.size(); p++) {
            short[] values = getPageLayout(p);
            PageSpec page = new PageSpec(fx);
            page.setHeight(given(values[HEIGHT]));
            page.setWidth(given(values[WIDTH]));
            page.setMargTop(given(values[MARGIN_TOP]));
            page.setMargLeft(given(values[MARGIN_LEFT]));
            page.setMargRight(given(values[MARGIN_RIGHT]));
            page.setMargBottom(given(values[MARGIN_BOTTOM]));
            page.setFirstSystem(pageStarts.get(Integer.valueOf(p)).shortValue());
            page.create((short)p);
        }
        saveFont(FinaleFromXml.FONT_MUSIC, musicFont);
        saveFont(FinaleFromXml.FONT_TEXT, wordFont);
    }

    /** A system's staff list with the sizes of its staves, where the file gives any. */
    private void saveStaffSizes(short system) {
        StaffSet set = system < staffSets.size() ? staffSets.get(system) : null;
        boolean any = false;
        for (int i = 0; set != null && i < set.getMaxInci(); i++) {
            // A size of 0 means the file gave none. With no sizes, no list is written and the
            // system keeps the global one.
            any = any || set.getStaffPercent(i) > 0;
        }
        if (!any) {
            return;
        }
        InstrumentUsed global = new InstrumentUsed(fx);
        // The system's list copies the global list's slots and order. A staff without a size gets
        // 100 percent.
        for (short slot = 0; global.load(InstrumentUsed.GLOBAL, slot); slot++) {
            short percent = set.getStaffPercent(global.getInst() - 1);
            InstrumentUsed used = new InstrumentUsed(fx);
            used.setInst(global.getInst());
            used.setPercent(percent > 0 ? percent : 100);
            used.create(system, slot);
        }
    }

    /** A default font of the document, where the file gives another; a font the document lacks is added. */
    private void saveFont(short number, DefaultFontPrefs font) {
        DefaultFontPrefs prefs = new DefaultFontPrefs(fx, version);
        prefs.load(number);
        // Nothing is written where the document's font already matches.
        if (prefs.fontMatches(font)) {
            return;
        }
        prefs.copyFrom(font);
        // After copyFrom, a font number below 0 is replaced by the document's font of that name,
        // or by a new font where the document has none.
        if (prefs.getFont() < 0) {
            short num = FontInfo.fontNameToNum(fx, font.getFontName());
            prefs.setFont(num >= 0 ? num : FontInfo.createNewFont(fx, font.getFontName(), "", (short)0));
        }
        prefs.save();
    }

    /** A layout value, 0 where the file does not give it. */
    private static short given(short value) {
        return value == NOT_SET ? 0 : value;
    }

    /**
     * Reads the staff layout of a staff of the part for the part's current
     * system: its distance from the staff above.
     */
    public void loadFromStaffLayout(Element staffLayout, PartFromXml part) {
        // Staff distances are converted by the staff factor, not by the page scaling.
        double distance = DomTools.getDoubleText(DomTools.getFirstChild(staffLayout, STAFF_DISTANCE), -1);
        int index = staffIndex(part, part.staffOf(staffLayout));
        if (distance < 0 || index < 0) {
            return;
        }
        getStaffSet(part.getSystemNumber()).setStaffDistance(index, staffEvpus(distance));
    }

    /**
     * Reads the staff details of a staff of the part: its lines and tuning
     * (the part keeps them), and its size for the part's current system.
     */
    public void loadFromStaffDetails(Element staffDetails, PartFromXml part) {
        part.loadStaffDetails(staffDetails);
        double size = DomTools.getDoubleText(DomTools.getFirstChild(staffDetails, STAFF_SIZE), -1);
        int index = staffIndex(part, part.staffOf(staffDetails));
        // Only a positive size is stored, since 0 in a StaffSet means none given.
        if (size <= 0 || index < 0) {
            return;
        }
        getStaffSet(part.getSystemNumber()).setStaffPercent(index, (short)Math.round(size));
    }

    /**
     * A new system of the part starts: its staves take the sizes and distances
     * they had in the system before, where the new system has none yet.
     */
    public void loadFromPreviousSystem(PartFromXml part) {
        int system = part.getSystemNumber();
        if (system <= 1) {
            return;
        }
        StaffSet previous = system - 1 < staffSets.size() ? staffSets.get(system - 1) : null;
        if (previous == null) {
            return;
        }
        StaffSet set = getStaffSet(system);
        for (short i = 0; i < part.getStaves(); i++) {
            int index = staffIndex(part, i);
            // A staff is copied only where both its size and distance are 0, that is, where this
            // system set neither.
            if (index >= 0 && set.getStaffPercent(index) == 0 && set.getStaffDistance(index) == 0) {
                set.copyFrom(previous, index);
            }
        }
    }

    /** The staves of a system, made where the system has none yet. */
    private StaffSet getStaffSet(int system) {
        // Padded with nulls up to the system, so index 0 and any skipped system stay null.
        while (staffSets.size() <= system) {
            staffSets.add(null);
        }
        StaffSet set = staffSets.get(system);
        if (set == null) {
            set = new StaffSet();
            staffSets.set(system, set);
        }
        return set;
    }

    /**
     * The index (inst - 1) of a staff (0-based) of the part; -1 where the part
     * has no such staff.
     */
    private int staffIndex(PartFromXml part, int staff) {
        if (staff < 0) {
            return -1;
        }
        // The part's staves hold consecutive slots from its start slot. An inst of 0 or below
        // means there is no staff there.
        short inst = fx.slotToInst((short)(part.getStartSlot() + staff));
        if (inst <= 0) {
            return -1;
        }
        return inst - 1;
    }

    /** Sets a value from a child's tenths (on the page), times a sign, where the child is there. */
    private void setIfGiven(short[] values, int index, Element parent, String name, int sign) {
        // NaN as the default tells an absent child from a given 0; a margin or distance of 0 is
        // still written.
        double tenths = DomTools.getDoubleText(DomTools.getFirstChild(parent, name), Double.NaN);
        if (!Double.isNaN(tenths)) {
            values[index] = (short)(sign * pageEvpus(tenths));
        }
    }

    private short pageEvpus(double tenths) {
        return (short)Math.round(tenths * pageEvpus);
    }

    private static short staffEvpus(double tenths) {
        return (short)Math.round(tenths * Position.getEvpuFactor());
    }

    private static short[] empty(int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = NOT_SET;
        }
        return values;
    }
}
