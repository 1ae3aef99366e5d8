/*
 * Defines a closed set of tag constants, each pairing an Etag category with a two-character code
 * and a display name, and packs the category and the code into one int that acts as the tag's
 * identity. Every instance is built in the static initializer through the private constructor, and
 * each name string passes through toChars and then decode before it is stored. equals and hashCode
 * rest only on the packed int. getLowValue recovers the two-character part as a short, getCode
 * returns it as text, and toString joins the name, a shared separator and the code.
 */
package com.talvovia.finaletools;

/**
 * Final class with a private constructor, so its only instances are the constants created in the
 * static block below. Identity comes from the packed value, not from the object reference or the
 * name.
 */
final class Extag {
  /**
   * The OT_ constants all use Etag kinds from the OTHER family: OTHER, SPECIAL_OTHER, OTHER_STRING
   * and the OTHER_nINCI variants.
   */
  public static final Extag OT_ALLOTMENT;
  public static final Extag OT_ARTICULATION_DEFINITION;
  public static final Extag OT_BACKWARD_REPEAT;
  public static final Extag OT_BEAT_CHART_ELEMENT;
  public static final Extag OT_BOOKMARK;
  public static final Extag OT_CHORD_SUFFIX;
  public static final Extag OT_COMPOSITE_TIME_LOWER;
  public static final Extag OT_COMPOSITE_TIME_UPPER;
  public static final Extag OT_CUSTOM_LINE_DEFINITION;
  public static final Extag OT_DRUM_STAFF;
  public static final Extag OT_DRUM_STAFF_STYLE;
  public static final Extag OT_ENDING_REPEAT;
  public static final Extag OT_ENDING_REPEAT_TEXT;
  public static final Extag OT_EXECUTABLE_SHAPE_DEF;
  public static final Extag OT_EXECUTABLE_SHAPE_SAMPLES;
  public static final Extag OT_FREEZE_MEASURES;
  public static final Extag OT_INSTRUMENT_USED;
  public static final Extag OT_MEAS_NUMBER_REGION;
  public static final Extag OT_MEASURE_SPEC;
  public static final Extag OT_NAME_POS_ABBRV;
  public static final Extag OT_NAME_POS_FULL;
  public static final Extag OT_NAME_POS_ABBRV_STYLE;
  public static final Extag OT_NAME_POS_FULL_STYLE;
  public static final Extag OT_MULTIMEASURE_REST;
  public static final Extag OT_PAGE_SPEC;
  public static final Extag OT_PAGE_TEXT;
  public static final Extag OT_PERCUSSION_MAP_TITLE;
  public static final Extag OT_PLAY_DUMP;
  public static final Extag OT_PLAY_DUMP_SHAPE;
  public static final Extag OT_REPEAT_ENCLOSURE;
  public static final Extag OT_SCORE_EXPRESSION;
  public static final Extag OT_SEPARATE_BACKWARD_REPEAT_PLACEMENT;
  public static final Extag OT_SEPARATE_ENDING_REPEAT_PLACEMENT;
  public static final Extag OT_SEPARATE_ENDING_REPEAT_TEXT_PLACEMENT;
  public static final Extag OT_SEPARATE_SCORE_EXPRESSION_PLACEMENT;
  public static final Extag OT_SHAPE;
  public static final Extag OT_SHAPE_EXPRESSION;
  /**
   * Shares its two-character code with OT_SHAPE_EXPRESSION. The two constants differ only through
   * their Etag category, so whether they compare unequal depends on those categories having
   * different getValue results.
   */
  public static final Extag OT_SHAPE_EXPRESSION_2004;
  public static final Extag OT_SMART_SHAPE;
  public static final Extag OT_SMART_SHAPE_2004;
  public static final Extag OT_SMART_SHAPE_MEAS_MARK;
  public static final Extag OT_STAFF_LIST_FORCE_PARTS;
  public static final Extag OT_STAFF_LIST_FORCE_SCORE;
  public static final Extag OT_STAFF_LIST_NAME;
  public static final Extag OT_STAFF_LIST_PARTS;
  public static final Extag OT_STAFF_LIST_SCORE;
  public static final Extag OT_STAFF_SPEC;
  public static final Extag OT_STAFF_STYLE;
  public static final Extag OT_STAFF_STYLE_2003;
  public static final Extag OT_STAFF_STYLE_ASSIGN;
  public static final Extag OT_STAFF_SYSTEM_SPEC;
  public static final Extag OT_STAFF_SYSTEM_SPEC_2001;
  public static final Extag OT_CURR_STAFF_SPEC;
  public static final Extag OT_TEMPO;
  public static final Extag OT_TEXT_BLOCK;
  public static final Extag OT_TEXT_EXPRESSION;
  public static final Extag OT_TEXT_EXP_ENCLOSURE;
  public static final Extag OT_TEXT_REPEAT;
  public static final Extag OT_TEXT_REPEAT_2005;
  public static final Extag OT_TEXT_REPEAT_STYLE;
  public static final Extag OT_TEXT_REPEAT_STYLE_TEXT;
  /**
   * The XOT_ constants also use OTHER-family Etag kinds, including OTHER_NULL_TERM_ARRAY, which
   * only XOT_FONT_INFO uses.
   */
  public static final Extag XOT_ACCI_AMOUNT;
  public static final Extag XOT_ACCI_ORDER;
  public static final Extag XOT_CHANNEL_PLAY_DATA;
  public static final Extag XOT_CHORD_PLAYBACK;
  public static final Extag XOT_CLEF_ELEMENT;
  public static final Extag XOT_FIELD_INFO;
  public static final Extag XOT_FILE_ALIAS;
  public static final Extag XOT_FILE_DESC;
  public static final Extag XOT_FILE_PATH;
  public static final Extag XOT_FIN_PATCH;
  public static final Extag XOT_FONT_INFO;
  public static final Extag XOT_FRET_GROUP;
  public static final Extag XOT_FRET_INSTRUMENT;
  public static final Extag XOT_FRET_STYLE;
  public static final Extag XOT_FROZEN_SPLIT;
  public static final Extag XOT_KEY_FORMAT;
  public static final Extag XOT_KEY_MAP;
  public static final Extag XOT_OUTPUT_CHANNEL;
  public static final Extag XOT_OUTPUT_CHANNEL_TEXT;
  public static final Extag XOT_PAGE_GRAPHIC_ASSIGN;
  public static final Extag XOT_PART_DEF;
  public static final Extag XOT_PLAY_INST;
  public static final Extag XOT_PLAY_INST_2006;
  public static final Extag XOT_SEPARATE_TEXT_REPEAT_PLACEMENT;
  /**
   * For each XOT_SETTINGS_ constant, the code characters are the two digits of its suffix, as the
   * static block shows, so XOT_SETTINGS_01 has the code "01".
   */
  public static final Extag XOT_SETTINGS_01;
  public static final Extag XOT_SETTINGS_02;
  public static final Extag XOT_SETTINGS_03;
  public static final Extag XOT_SETTINGS_05;
  public static final Extag XOT_SETTINGS_09;
  public static final Extag XOT_SETTINGS_12;
  public static final Extag XOT_SETTINGS_13;
  public static final Extag XOT_SETTINGS_14;
  public static final Extag XOT_SETTINGS_15;
  public static final Extag XOT_SETTINGS_16;
  public static final Extag XOT_SETTINGS_17;
  public static final Extag XOT_SETTINGS_19;
  public static final Extag XOT_SETTINGS_21;
  public static final Extag XOT_SETTINGS_23;
  public static final Extag XOT_SETTINGS_25;
  public static final Extag XOT_SETTINGS_26;
  public static final Extag XOT_SETTINGS_27;
  public static final Extag XOT_SETTINGS_34;
  public static final Extag XOT_SETTINGS_35;
  public static final Extag XOT_SETTINGS_39;
  public static final Extag XOT_SETTINGS_41;
  public static final Extag XOT_SETTINGS_44;
  public static final Extag XOT_SETTINGS_51;
  public static final Extag XOT_SETTINGS_52;
  public static final Extag XOT_SETTINGS_57;
  public static final Extag XOT_SETTINGS_58;
  public static final Extag XOT_SETTINGS_59;
  public static final Extag XOT_SETTINGS_62;
  public static final Extag XOT_SETTINGS_64;
  public static final Extag XOT_SETTINGS_67;
  public static final Extag XOT_SETTINGS_68;
  public static final Extag XOT_SETTINGS_69;
  public static final Extag XOT_SETTINGS_72;
  public static final Extag XOT_SETTINGS_76;
  public static final Extag XOT_SETTINGS_77;
  public static final Extag XOT_SETTINGS_79;
  public static final Extag XOT_SETTINGS_80;
  public static final Extag XOT_SETTINGS_87;
  public static final Extag XOT_SETTINGS_90;
  public static final Extag XOT_SETTINGS_91;
  public static final Extag XOT_SETTINGS_92;
  public static final Extag XOT_SETTINGS_93;
  public static final Extag XOT_SETTINGS_97;
  public static final Extag XOT_SETTINGS_98;
  public static final Extag XOT_SHAPE_GRAPHIC_ASSIGN;
  public static final Extag XOT_TONE_CENTER;
  /**
   * The DT_ constants use DETAIL-family Etag kinds: DETAIL, DETAIL_STRING, DETAIL_3INCI and
   * SPECIAL_DETAIL.
   */
  public static final Extag DT_CENTER_SHAPE;
  public static final Extag DT_GFHOLD;
  public static final Extag DT_GROUP_SPEC;
  public static final Extag DT_LEARNED_CHORD;
  public static final Extag DT_MEAS_NUMBER_SEPARATE;
  public static final Extag DT_MEASURE_TEXT;
  public static final Extag DT_MIDI_EXPRESSION;
  public static final Extag DT_PERCUSSION_NOTE_DEF;
  public static final Extag DT_PERCUSSION_NOTE_NAME;
  public static final Extag DT_STAFF_ENDUCTION;
  /**
   * The XDT_ constants use DETAIL, DETAIL_2INCI and DETAIL_4INCI. Three of them have codes built
   * from characters outside the ASCII letters, as shown further down.
   */
  public static final Extag XDT_CHORD_BASELINE;
  public static final Extag XDT_CLEF_OCTAVE;
  public static final Extag XDT_FRETBOARD;
  public static final Extag XDT_FRETBOARD_BASELINE;
  public static final Extag XDT_MEAS_GRAPHIC_ASSIGN;
  public static final Extag XDT_MEASURE_FLOAT;
  public static final Extag XDT_EXPR_BASELINE_ABOVE;
  public static final Extag XDT_EXPR_BASELINE_BELOW;
  public static final Extag XDT_CHORUS_BASELINE;
  public static final Extag XDT_SECTION_BASELINE;
  public static final Extag XDT_VERSE_BASELINE;
  public static final Extag XDT_CHORUS_BASELINE_2006;
  public static final Extag XDT_SECTION_BASELINE_2006;
  public static final Extag XDT_VERSE_BASELINE_2006;
  public static final Extag XDT_CHORUS_BASELINE_ADJUST_2007;
  public static final Extag XDT_SECTION_BASELINE_ADJUST_2007;
  public static final Extag XDT_VERSE_BASELINE_ADJUST_2007;
  /**
   * The ED_ constants use ENTRY_DETAIL and its 2INCI and 3INCI variants.
   */
  public static final Extag ED_ACCIDENTAL_MODS;
  public static final Extag ED_ALTER;
  public static final Extag ED_ARTICULATION;
  public static final Extag ED_BEAM_ABOVE_MODS;
  public static final Extag ED_BEAM_BELOW_MODS;
  public static final Extag ED_BEAM_ABOVE_MODS_SECONDARY;
  public static final Extag ED_BEAM_BELOW_MODS_SECONDARY;
  public static final Extag ED_BEAM_EXT_ABOVE_MODS;
  public static final Extag ED_BEAM_EXT_BELOW_MODS;
  public static final Extag ED_BEAM_STEM_MODS;
  public static final Extag ED_BROKEN_BEAM_MODS;
  public static final Extag ED_CHORD;
  public static final Extag ED_CHORUS_LYRIC;
  public static final Extag ED_CROSS_STAFF;
  public static final Extag ED_CUSTOM_STEM_MODS_UP;
  public static final Extag ED_CUSTOM_STEM_MODS_DOWN;
  public static final Extag ED_DOT_MODS;
  public static final Extag ED_LYRIC_ENTRY_INFO;
  public static final Extag ED_NOTEHEAD_MODS;
  public static final Extag ED_NOTEHEAD_MODS_2002;
  public static final Extag ED_PERFORMANCE_DATA;
  public static final Extag ED_SECONDARY_BEAM_BREAK_MODS;
  public static final Extag ED_SECTION_LYRIC;
  public static final Extag ED_SMART_SHAPE_ENT_MARK;
  public static final Extag ED_SMART_SHAPE_LYR_MARK;
  public static final Extag ED_STAFF_EXPRESSION;
  public static final Extag ED_STEM_MODS;
  public static final Extag ED_TABLATURE_MODS;
  public static final Extag ED_TIE_MODS_START;
  public static final Extag ED_TIE_MODS_END;
  public static final Extag ED_TUPLET;
  public static final Extag ED_VERSE_LYRIC;
  /**
   * The TX_ constants all use Etag.TEXT. Several reuse codes that ED_ constants also use, such as
   * "ve", "se" and "ch", so telling them apart rests on the category half of the packed value.
   */
  public static final Extag TX_TEXT_BLOCK;
  public static final Extag TX_VERSE_LYRIC;
  public static final Extag TX_SECTION_LYRIC;
  public static final Extag TX_CHORUS_LYRIC;
  public static final Extag TX_SMART_SHAPE;
  public static final Extag TX_TEXT_EXPRESSION;
  public static final Extag TX_FILE_INFO;
  /**
   * The PF_ constants all use Etag.PREFS.
   */
  public static final Extag PF_GENERAL_PREFS;
  public static final Extag PF_CHORD_PREFS;
  public static final Extag PF_DEFAULT_FONT_PREFS;
  public static final Extag PF_LAYER_PREFS;
  public static final Extag PF_MUSIC_CHARS_PREFS;
  public static final Extag PF_TUPLET_PREFS;
  /**
   * GB_CLEF_DEF is the only constant with Etag.GLOBALS.
   */
  public static final Extag GB_CLEF_DEF;

  /**
   * Shared by every instance's toString. It is assigned once, as the first statement of the static
   * initializer, and is never reassigned afterwards.
   */
  private static String separator;

  /**
   * The category passed to the constructor. Its getValue result supplies everything above the low
   * 16 bits of value.
   */
  private final Etag etag;
  /**
   * Packed identity: the etag value shifted left by 16, ORed with 256 * c1 + c2. It is the only
   * field that equals and hashCode consult.
   */
  private final int value;
  /**
   * The decoded, interned display name. Only toString reads it, so it has no effect on equality.
   */
  private final String name;
  /**
   * The two constructor characters, held in order as a two-character string.
   */
  private final String code;

  static {
    // separator is decoded before any constant, by the same toChars-then-decode path that each
    // constant name uses.
    separator = decode(toChars(""));
    // Each constant passes its category, its two code characters in order, and a name that goes
    // through toChars first and decode second. The order matters: toChars applies its
    // one-character adjustment before decode applies the per-position keys.
    OT_ALLOTMENT = new Extag(Etag.OTHER, 'D', 'A', decode(toChars("")));
    OT_ARTICULATION_DEFINITION = new Extag(
        Etag.OTHER_4INCI, 'I', 'X', decode(toChars("")));
    OT_BACKWARD_REPEAT = new Extag(Etag.OTHER_2INCI, 'B', 'R', decode(toChars("")));
    OT_BEAT_CHART_ELEMENT = new Extag(Etag.OTHER, 'B', 'C', decode(toChars("")));
    OT_BOOKMARK = new Extag(Etag.OTHER_6INCI, 'B', 'K', decode(toChars("")));
    OT_CHORD_SUFFIX = new Extag(Etag.SPECIAL_OTHER, 'I', 'V', decode(toChars("")));
    OT_COMPOSITE_TIME_LOWER = new Extag(Etag.OTHER, 'T', 'L', decode(toChars("")));
    OT_COMPOSITE_TIME_UPPER = new Extag(Etag.OTHER, 'T', 'U', decode(toChars("")));
    OT_CUSTOM_LINE_DEFINITION = new Extag(Etag.OTHER_6INCI, 'l', 's', decode(toChars("")));
    OT_DRUM_STAFF = new Extag(Etag.OTHER_2INCI, 'D', 'S', decode(toChars("")));
    OT_DRUM_STAFF_STYLE = new Extag(Etag.OTHER_2INCI, 'F', 'Y', decode(toChars("")));
    OT_ENDING_REPEAT = new Extag(Etag.SPECIAL_OTHER, 'E', 'S', decode(toChars("")));
    OT_ENDING_REPEAT_TEXT = new Extag(Etag.OTHER_STRING, 'E', 'T', decode(toChars("")));
    OT_EXECUTABLE_SHAPE_DEF = new Extag(Etag.OTHER, 'X', 'S', decode(toChars("")));
    OT_EXECUTABLE_SHAPE_SAMPLES = new Extag(Etag.OTHER, 'X', 'L', decode(toChars("")));
    OT_FREEZE_MEASURES = new Extag(Etag.OTHER, 'F', 'M', decode(toChars("")));
    OT_INSTRUMENT_USED = new Extag(Etag.SPECIAL_OTHER, 'I', 'u', decode(toChars("")));
    OT_MEAS_NUMBER_REGION = new Extag(Etag.SPECIAL_OTHER, 'M', 'N', decode(toChars("")));
    OT_MEASURE_SPEC = new Extag(Etag.SPECIAL_OTHER, 'M', 'S', decode(toChars("")));
    OT_NAME_POS_ABBRV = new Extag(Etag.OTHER, 'n', 's', decode(toChars("")));
    OT_NAME_POS_FULL = new Extag(Etag.OTHER, 'N', 'S', decode(toChars("")));
    OT_NAME_POS_ABBRV_STYLE = new Extag(Etag.OTHER, 'N', 'Y', decode(toChars("")));
    OT_NAME_POS_FULL_STYLE = new Extag(Etag.OTHER, 'N', 'y', decode(toChars("")));
    OT_MULTIMEASURE_REST = new Extag(Etag.OTHER_2INCI, 'X', 'I', decode(toChars("")));
    OT_PAGE_SPEC = new Extag(Etag.SPECIAL_OTHER, 'P', 'S', decode(toChars("")));
    OT_PAGE_TEXT = new Extag(Etag.OTHER_2INCI, 'p', 'T', decode(toChars("")));
    OT_PERCUSSION_MAP_TITLE = new Extag(Etag.OTHER_STRING, 'D', 'L', decode(toChars("")));
    OT_PLAY_DUMP = new Extag(Etag.OTHER, 'P', 'D', decode(toChars("")));
    OT_PLAY_DUMP_SHAPE = new Extag(Etag.OTHER, 'P', 'd', decode(toChars("")));
    OT_REPEAT_ENCLOSURE = new Extag(Etag.OTHER, 'R', 'x', decode(toChars("")));
    OT_SCORE_EXPRESSION = new Extag(Etag.OTHER, 'D', 'Y', decode(toChars("")));
    OT_SEPARATE_BACKWARD_REPEAT_PLACEMENT = new Extag(
        Etag.OTHER, 'B', 'I', decode(toChars("")));
    OT_SEPARATE_ENDING_REPEAT_PLACEMENT = new Extag(
        Etag.OTHER, 'E', 'I', decode(toChars("")));
    OT_SEPARATE_ENDING_REPEAT_TEXT_PLACEMENT = new Extag(
        Etag.OTHER, 'L', 'I', decode(toChars("")));
    OT_SEPARATE_SCORE_EXPRESSION_PLACEMENT = new Extag(
        Etag.OTHER, 'D', 'I', decode(toChars("")));
    OT_SHAPE = new Extag(Etag.SPECIAL_OTHER, 'S', 'D', decode(toChars("")));
    OT_SHAPE_EXPRESSION = new Extag(Etag.OTHER, 'D', 'O', decode(toChars("")));
    // Same code "DO" as OT_SHAPE_EXPRESSION, but with OTHER_3INCI instead of OTHER. The same
    // pattern repeats for the SMART_SHAPE, STAFF_STYLE, STAFF_SYSTEM_SPEC, TEXT_REPEAT and
    // PLAY_INST pairs.
    OT_SHAPE_EXPRESSION_2004 = new Extag(Etag.OTHER_3INCI, 'D', 'O', decode(toChars("")));
    OT_SMART_SHAPE = new Extag(Etag.OTHER_7INCI, 'S', 'x', decode(toChars("")));
    OT_SMART_SHAPE_2004 = new Extag(Etag.OTHER_8INCI, 'S', 'x', decode(toChars("")));
    OT_SMART_SHAPE_MEAS_MARK = new Extag(Etag.OTHER, 'M', 'x', decode(toChars("")));
    OT_STAFF_LIST_FORCE_PARTS = new Extag(Etag.OTHER, 'i', 'o', decode(toChars("")));
    OT_STAFF_LIST_FORCE_SCORE = new Extag(Etag.OTHER, 'I', 'O', decode(toChars("")));
    OT_STAFF_LIST_NAME = new Extag(Etag.OTHER_STRING, 'D', 'c', decode(toChars("")));
    OT_STAFF_LIST_PARTS = new Extag(Etag.OTHER, 'd', 'c', decode(toChars("")));
    OT_STAFF_LIST_SCORE = new Extag(Etag.OTHER, 'D', 'C', decode(toChars("")));
    OT_STAFF_SPEC = new Extag(Etag.SPECIAL_OTHER, 'I', 'S', decode(toChars("")));
    OT_STAFF_STYLE = new Extag(Etag.OTHER_8INCI, 'S', 'Y', decode(toChars("")));
    OT_STAFF_STYLE_2003 = new Extag(Etag.OTHER_11INCI, 'S', 'Y', decode(toChars("")));
    OT_STAFF_STYLE_ASSIGN = new Extag(Etag.OTHER_2INCI, 'S', 'y', decode(toChars("")));
    OT_STAFF_SYSTEM_SPEC = new Extag(Etag.SPECIAL_OTHER, 'S', 'S', decode(toChars("")));
    OT_STAFF_SYSTEM_SPEC_2001 = new Extag(Etag.OTHER_2INCI, 'S', 'S', decode(toChars("")));
    OT_CURR_STAFF_SPEC = new Extag(Etag.SPECIAL_OTHER, 'S', 'C', decode(toChars("")));
    OT_TEMPO = new Extag(Etag.OTHER, 'A', 'C', decode(toChars("")));
    OT_TEXT_BLOCK = new Extag(Etag.SPECIAL_OTHER, 'T', 'X', decode(toChars("")));
    OT_TEXT_EXPRESSION = new Extag(Etag.SPECIAL_OTHER, 'D', 'T', decode(toChars("")));
    OT_TEXT_EXP_ENCLOSURE = new Extag(Etag.OTHER, 'D', 'e', decode(toChars("")));
    OT_TEXT_REPEAT = new Extag(Etag.OTHER, 'R', 'U', decode(toChars("")));
    OT_TEXT_REPEAT_2005 = new Extag(Etag.SPECIAL_OTHER, 'R', 'U', decode(toChars("")));
    OT_TEXT_REPEAT_STYLE = new Extag(Etag.SPECIAL_OTHER, 'R', 'S', decode(toChars("")));
    OT_TEXT_REPEAT_STYLE_TEXT = new Extag(Etag.OTHER_STRING, 'R', 'T', decode(toChars("")));
    XOT_ACCI_AMOUNT = new Extag(Etag.OTHER, 'A', 'p', decode(toChars("")));
    XOT_ACCI_ORDER = new Extag(Etag.OTHER, 'O', 'p', decode(toChars("")));
    XOT_CHANNEL_PLAY_DATA = new Extag(Etag.OTHER, 'C', 'P', decode(toChars("")));
    XOT_CHORD_PLAYBACK = new Extag(Etag.OTHER, 'I', 'K', decode(toChars("")));
    XOT_CLEF_ELEMENT = new Extag(Etag.OTHER, 'C', 'E', decode(toChars("")));
    XOT_FIELD_INFO = new Extag(Etag.OTHER, 'F', 'I', decode(toChars("")));
    XOT_FILE_ALIAS = new Extag(Etag.OTHER, 'F', 'a', decode(toChars("")));
    XOT_FILE_DESC = new Extag(Etag.OTHER, 'F', 'd', decode(toChars("")));
    XOT_FILE_PATH = new Extag(Etag.OTHER_STRING, 'F', 'p', decode(toChars("")));
    XOT_FIN_PATCH = new Extag(Etag.OTHER, 'M', 'P', decode(toChars("")));
    XOT_FONT_INFO = new Extag(Etag.OTHER_NULL_TERM_ARRAY, 'F', 'N', decode(toChars("")));
    XOT_FRET_GROUP = new Extag(Etag.OTHER_5INCI, 'f', 'g', decode(toChars("")));
    XOT_FRET_INSTRUMENT = new Extag(Etag.OTHER_6INCI, 'f', 'I', decode(toChars("")));
    XOT_FRET_STYLE = new Extag(Etag.OTHER_13INCI, 'f', 't', decode(toChars("")));
    XOT_FROZEN_SPLIT = new Extag(Etag.OTHER, 'F', 's', decode(toChars("")));
    XOT_KEY_FORMAT = new Extag(Etag.OTHER, 'K', 'F', decode(toChars("")));
    XOT_KEY_MAP = new Extag(Etag.OTHER, 'K', 'M', decode(toChars("")));
    XOT_OUTPUT_CHANNEL = new Extag(Etag.OTHER, 'O', 'C', decode(toChars("")));
    XOT_OUTPUT_CHANNEL_TEXT = new Extag(Etag.OTHER_STRING, 'o', 'c', decode(toChars("")));
    XOT_PAGE_GRAPHIC_ASSIGN = new Extag(Etag.OTHER_3INCI, 'p', 'g', decode(toChars("")));
    XOT_PART_DEF = new Extag(Etag.OTHER, 'p', 'D', decode(toChars("")));
    XOT_PLAY_INST = new Extag(Etag.OTHER_2INCI, 'P', 'L', decode(toChars("")));
    XOT_PLAY_INST_2006 = new Extag(Etag.OTHER_4INCI, 'P', 'L', decode(toChars("")));
    XOT_SEPARATE_TEXT_REPEAT_PLACEMENT = new Extag(
        Etag.OTHER, 'R', 'I', decode(toChars("")));
    // Code characters are digits: '0' is 48 and '1' is 49, so the low part is 256 * 48 + 49 =
    // 12337, which is 0x3031.
    XOT_SETTINGS_01 = new Extag(Etag.OTHER, '0', '1', decode(toChars("")));
    XOT_SETTINGS_02 = new Extag(Etag.OTHER, '0', '2', decode(toChars("")));
    XOT_SETTINGS_03 = new Extag(Etag.OTHER, '0', '3', decode(toChars("")));
    XOT_SETTINGS_05 = new Extag(Etag.OTHER, '0', '5', decode(toChars("")));
    XOT_SETTINGS_09 = new Extag(Etag.OTHER, '0', '9', decode(toChars("")));
    XOT_SETTINGS_12 = new Extag(Etag.OTHER, '1', '2', decode(toChars("")));
    XOT_SETTINGS_13 = new Extag(Etag.OTHER, '1', '3', decode(toChars("")));
    XOT_SETTINGS_14 = new Extag(Etag.OTHER, '1', '4', decode(toChars("")));
    XOT_SETTINGS_15 = new Extag(Etag.OTHER, '1', '5', decode(toChars("")));
    XOT_SETTINGS_16 = new Extag(Etag.OTHER, '1', '6', decode(toChars("")));
    XOT_SETTINGS_17 = new Extag(Etag.OTHER, '1', '7', decode(toChars("")));
    XOT_SETTINGS_19 = new Extag(Etag.OTHER, '1', '9', decode(toChars("")));
    XOT_SETTINGS_21 = new Extag(Etag.OTHER, '2', '1', decode(toChars("")));
    XOT_SETTINGS_23 = new Extag(Etag.OTHER, '2', '3', decode(toChars("")));
    XOT_SETTINGS_25 = new Extag(Etag.OTHER, '2', '5', decode(toChars("")));
    XOT_SETTINGS_26 = new Extag(Etag.OTHER, '2', '6', decode(toChars("")));
    XOT_SETTINGS_27 = new Extag(Etag.OTHER, '2', '7', decode(toChars("")));
    XOT_SETTINGS_34 = new Extag(Etag.OTHER, '3', '4', decode(toChars("")));
    XOT_SETTINGS_35 = new Extag(Etag.OTHER, '3', '5', decode(toChars("")));
    XOT_SETTINGS_39 = new Extag(Etag.OTHER, '3', '9', decode(toChars("")));
    XOT_SETTINGS_41 = new Extag(Etag.OTHER, '4', '1', decode(toChars("")));
    XOT_SETTINGS_44 = new Extag(Etag.OTHER, '4', '4', decode(toChars("")));
    XOT_SETTINGS_51 = new Extag(Etag.OTHER, '5', '1', decode(toChars("")));
    XOT_SETTINGS_52 = new Extag(Etag.OTHER, '5', '2', decode(toChars("")));
    XOT_SETTINGS_57 = new Extag(Etag.OTHER, '5', '7', decode(toChars("")));
    XOT_SETTINGS_58 = new Extag(Etag.OTHER, '5', '8', decode(toChars("")));
    XOT_SETTINGS_59 = new Extag(Etag.OTHER, '5', '9', decode(toChars("")));
    XOT_SETTINGS_62 = new Extag(Etag.OTHER, '6', '2', decode(toChars("")));
    XOT_SETTINGS_64 = new Extag(Etag.OTHER, '6', '4', decode(toChars("")));
    XOT_SETTINGS_67 = new Extag(Etag.OTHER, '6', '7', decode(toChars("")));
    XOT_SETTINGS_68 = new Extag(Etag.OTHER, '6', '8', decode(toChars("")));
    XOT_SETTINGS_69 = new Extag(Etag.OTHER, '6', '9', decode(toChars("")));
    XOT_SETTINGS_72 = new Extag(Etag.OTHER, '7', '2', decode(toChars("")));
    XOT_SETTINGS_76 = new Extag(Etag.OTHER, '7', '6', decode(toChars("")));
    XOT_SETTINGS_77 = new Extag(Etag.OTHER, '7', '7', decode(toChars("")));
    XOT_SETTINGS_79 = new Extag(Etag.OTHER, '7', '9', decode(toChars("")));
    XOT_SETTINGS_80 = new Extag(Etag.OTHER, '8', '0', decode(toChars("")));
    XOT_SETTINGS_87 = new Extag(Etag.OTHER, '8', '7', decode(toChars("")));
    XOT_SETTINGS_90 = new Extag(Etag.OTHER, '9', '0', decode(toChars("")));
    XOT_SETTINGS_91 = new Extag(Etag.OTHER, '9', '1', decode(toChars("")));
    XOT_SETTINGS_92 = new Extag(Etag.OTHER, '9', '2', decode(toChars("")));
    XOT_SETTINGS_93 = new Extag(Etag.OTHER, '9', '3', decode(toChars("")));
    XOT_SETTINGS_97 = new Extag(Etag.OTHER, '9', '7', decode(toChars("")));
    XOT_SETTINGS_98 = new Extag(Etag.OTHER, '9', '8', decode(toChars("")));
    XOT_SHAPE_GRAPHIC_ASSIGN = new Extag(
        Etag.OTHER_3INCI, 's', 'g', decode(toChars("")));
    XOT_TONE_CENTER = new Extag(Etag.OTHER, 'T', 'p', decode(toChars("")));
    DT_CENTER_SHAPE = new Extag(Etag.DETAIL_3INCI, 'C', 'x', decode(toChars("")));
    DT_GFHOLD = new Extag(Etag.SPECIAL_DETAIL, 'G', 'F', decode(toChars("")));
    DT_GROUP_SPEC = new Extag(Etag.SPECIAL_DETAIL, 'N', 'G', decode(toChars("")));
    DT_LEARNED_CHORD = new Extag(Etag.DETAIL, 'h', 'C', decode(toChars("")));
    DT_MEAS_NUMBER_SEPARATE = new Extag(
        Etag.DETAIL_3INCI, 'M', 'I', decode(toChars("")));
    DT_MEASURE_TEXT = new Extag(Etag.DETAIL, 'm', 't', decode(toChars("")));
    DT_MIDI_EXPRESSION = new Extag(Etag.DETAIL, 'M', 'E', decode(toChars("")));
    DT_PERCUSSION_NOTE_DEF = new Extag(Etag.DETAIL, 'D', 'F', decode(toChars("")));
    DT_PERCUSSION_NOTE_NAME = new Extag(Etag.DETAIL_STRING, 'D', 'N', decode(toChars("")));
    DT_STAFF_ENDUCTION = new Extag(Etag.DETAIL, 'L', 'P', decode(toChars("")));
    XDT_CHORD_BASELINE = new Extag(Etag.DETAIL, 'C', 'L', decode(toChars("")));
    XDT_CLEF_OCTAVE = new Extag(Etag.DETAIL, 'C', 'p', decode(toChars("")));
    XDT_FRETBOARD = new Extag(Etag.DETAIL, 'f', 'b', decode(toChars("")));
    XDT_FRETBOARD_BASELINE = new Extag(Etag.DETAIL, 'G', 'L', decode(toChars("")));
    XDT_MEAS_GRAPHIC_ASSIGN = new Extag(
        Etag.DETAIL_4INCI, 'm', 'g', decode(toChars("")));
    XDT_MEASURE_FLOAT = new Extag(Etag.DETAIL_2INCI, 'F', 'L', decode(toChars("")));
    XDT_EXPR_BASELINE_ABOVE = new Extag(Etag.DETAIL, 'X', 'A', decode(toChars("")));
    XDT_EXPR_BASELINE_BELOW = new Extag(Etag.DETAIL, 'X', 'B', decode(toChars("")));
    // c1 is 0x90 and c2 is the NUL character. The low part is 0x90 * 256 = 0x9000 = 36864, which
    // has its top bit set, so getLowValue returns (short) 0x9000 = -28672. The code string also
    // carries a trailing NUL.
    XDT_CHORUS_BASELINE = new Extag(Etag.DETAIL, '\u0090', '\0', decode(toChars("")));
    // The low part is 0xA0 * 256 = 0xA000, so getLowValue returns -24576.
    XDT_SECTION_BASELINE = new Extag(Etag.DETAIL, '\u00A0', '\0', decode(toChars("")));
    // The low part is 0x80 * 256 = 0x8000, the smallest short, so getLowValue returns -32768.
    XDT_VERSE_BASELINE = new Extag(Etag.DETAIL, '\u0080', '\0', decode(toChars("")));
    XDT_CHORUS_BASELINE_2006 = new Extag(Etag.DETAIL, 'B', 'c', decode(toChars("")));
    XDT_SECTION_BASELINE_2006 = new Extag(Etag.DETAIL, 'B', 's', decode(toChars("")));
    XDT_VERSE_BASELINE_2006 = new Extag(Etag.DETAIL, 'B', 'v', decode(toChars("")));
    XDT_CHORUS_BASELINE_ADJUST_2007 = new Extag(Etag.DETAIL, 'b', 'c', decode(toChars("")));
    XDT_SECTION_BASELINE_ADJUST_2007 = new Extag(Etag.DETAIL, 'b', 's', decode(toChars("")));
    XDT_VERSE_BASELINE_ADJUST_2007 = new Extag(Etag.DETAIL, 'b', 'v', decode(toChars("")));
    ED_ACCIDENTAL_MODS = new Extag(
        Etag.ENTRY_DETAIL_2INCI, 'A', 'h', decode(toChars("")));
    ED_ALTER = new Extag(Etag.ENTRY_DETAIL, 'A', 'S', decode(toChars("")));
    ED_ARTICULATION = new Extag(Etag.ENTRY_DETAIL, 'I', 'M', decode(toChars("")));
    ED_BEAM_ABOVE_MODS = new Extag(
        Etag.ENTRY_DETAIL_2INCI, 'B', 'H', decode(toChars("")));
    ED_BEAM_BELOW_MODS = new Extag(
        Etag.ENTRY_DETAIL_2INCI, 'B', 'L', decode(toChars("")));
    ED_BEAM_ABOVE_MODS_SECONDARY = new Extag(
        Etag.ENTRY_DETAIL_2INCI, 'b', 'H', decode(toChars("")));
    ED_BEAM_BELOW_MODS_SECONDARY = new Extag(
        Etag.ENTRY_DETAIL_2INCI, 'b', 'L', decode(toChars("")));
    ED_BEAM_EXT_ABOVE_MODS = new Extag(Etag.ENTRY_DETAIL, 'U', 'E', decode(toChars("")));
    ED_BEAM_EXT_BELOW_MODS = new Extag(Etag.ENTRY_DETAIL, 'D', 'E', decode(toChars("")));
    ED_BEAM_STEM_MODS = new Extag(Etag.ENTRY_DETAIL, 'S', 't', decode(toChars("")));
    ED_BROKEN_BEAM_MODS = new Extag(Etag.ENTRY_DETAIL, 'u', 'b', decode(toChars("")));
    ED_CHORD = new Extag(Etag.ENTRY_DETAIL_2INCI, 'C', 'h', decode(toChars("")));
    ED_CHORUS_LYRIC = new Extag(Etag.ENTRY_DETAIL, 'c', 'h', decode(toChars("")));
    ED_CROSS_STAFF = new Extag(Etag.ENTRY_DETAIL, 'C', 'D', decode(toChars("")));
    ED_CUSTOM_STEM_MODS_UP = new Extag(Etag.ENTRY_DETAIL, 'S', 'U', decode(toChars("")));
    ED_CUSTOM_STEM_MODS_DOWN = new Extag(Etag.ENTRY_DETAIL, 's', 'l', decode(toChars("")));
    ED_DOT_MODS = new Extag(Etag.ENTRY_DETAIL, 'd', 'o', decode(toChars("")));
    ED_LYRIC_ENTRY_INFO = new Extag(Etag.ENTRY_DETAIL, 'L', 'E', decode(toChars("")));
    ED_NOTEHEAD_MODS = new Extag(Etag.ENTRY_DETAIL, 'C', 'N', decode(toChars("")));
    ED_NOTEHEAD_MODS_2002 = new Extag(Etag.ENTRY_DETAIL_2INCI, 'c', 'n', decode(toChars("")));
    ED_PERFORMANCE_DATA = new Extag(Etag.ENTRY_DETAIL, 'a', 'c', decode(toChars("")));
    ED_SECONDARY_BEAM_BREAK_MODS = new Extag(Etag.ENTRY_DETAIL, 's', 'B', decode(toChars("")));
    ED_SECTION_LYRIC = new Extag(Etag.ENTRY_DETAIL, 's', 'e', decode(toChars("")));
    ED_SMART_SHAPE_ENT_MARK = new Extag(Etag.ENTRY_DETAIL, 'E', 'x', decode(toChars("")));
    ED_SMART_SHAPE_LYR_MARK = new Extag(Etag.ENTRY_DETAIL, 'L', 'x', decode(toChars("")));
    ED_STAFF_EXPRESSION = new Extag(Etag.ENTRY_DETAIL, 'E', 'D', decode(toChars("")));
    ED_STEM_MODS = new Extag(Etag.ENTRY_DETAIL, 'S', 'T', decode(toChars("")));
    ED_TABLATURE_MODS = new Extag(Etag.ENTRY_DETAIL, 'G', 'N', decode(toChars("")));
    ED_TIE_MODS_START = new Extag(Etag.ENTRY_DETAIL_3INCI, 'T', 's', decode(toChars("")));
    ED_TIE_MODS_END = new Extag(Etag.ENTRY_DETAIL_3INCI, 'T', 'e', decode(toChars("")));
    ED_TUPLET = new Extag(Etag.ENTRY_DETAIL_3INCI, 'T', 'P', decode(toChars("")));
    ED_VERSE_LYRIC = new Extag(Etag.ENTRY_DETAIL, 'v', 'e', decode(toChars("")));
    TX_TEXT_BLOCK = new Extag(Etag.TEXT, 'b', 'l', decode(toChars("")));
    // Same code "ve" as ED_VERSE_LYRIC, but with Etag.TEXT rather than ENTRY_DETAIL. Any equality
    // between these two follows from the etag values alone.
    TX_VERSE_LYRIC = new Extag(Etag.TEXT, 'v', 'e', decode(toChars("")));
    TX_SECTION_LYRIC = new Extag(Etag.TEXT, 's', 'e', decode(toChars("")));
    TX_CHORUS_LYRIC = new Extag(Etag.TEXT, 'c', 'h', decode(toChars("")));
    TX_SMART_SHAPE = new Extag(Etag.TEXT, 's', 's', decode(toChars("")));
    TX_TEXT_EXPRESSION = new Extag(Etag.TEXT, 'x', 'p', decode(toChars("")));
    TX_FILE_INFO = new Extag(Etag.TEXT, 'f', 'i', decode(toChars("")));
    PF_GENERAL_PREFS = new Extag(Etag.PREFS, 'g', 'p', decode(toChars("")));
    PF_CHORD_PREFS = new Extag(Etag.PREFS, 'c', 'p', decode(toChars("")));
    PF_DEFAULT_FONT_PREFS = new Extag(Etag.PREFS, 'd', 'f', decode(toChars("")));
    PF_LAYER_PREFS = new Extag(Etag.PREFS, 'L', 'A', decode(toChars("")));
    PF_MUSIC_CHARS_PREFS = new Extag(Etag.PREFS, 'm', 'c', decode(toChars("")));
    PF_TUPLET_PREFS = new Extag(Etag.PREFS, 'T', 'P', decode(toChars("")));
    GB_CLEF_DEF = new Extag(Etag.GLOBALS, 'c', 'f', decode(toChars("")));
  }

  /**
   * Builds one constant from a category, two code characters and an already decoded name. It
   * derives both value and code from the same two characters, so getCode and getLowValue always
   * describe the same pair.
   */
  private Extag(final Etag etag, final char c1, final char c2, final String name) {
    this.etag = etag;
    this.name = name;
    // Example: for 'D' (68) and 'A' (65), the low part is 256 * 68 + 65 = 17473 = 0x4441. With an
    // etag value of 2, value would be 0x20000 | 0x4441 = 0x24441. Every c1 and c2 used above is
    // below 256, so the low part stays within 16 bits and the OR leaves the shifted etag bits
    // untouched.
    value = (etag.getValue() << 16) | (256 * c1 + c2);
    // The code is built from the same c1 and c2 that fed value, in the same order.
    code = new String(new char[]{c1, c2});
  }

  /**
   * Returns the full packed int, category bits included. hashCode returns the same number.
   */
  public int getValue() {
    return value;
  }

  public short getLowValue() {
    // Masks off the category bits and keeps 256 * c1 + c2, then narrows it to a short. Results of
    // 0x8000 or more come out negative, as with the XDT baseline constants above. For 'D','A' the
    // result is 17473.
    return (short)(value & 0xFFFF);
  }

  public String getCode() {
    // Returns the two-character code, which may contain non-letter characters such as NUL.
    return code;
  }

  public String toString() {
    // Joins the decoded name, the shared separator and the code, in that order.
    return name + separator + code + "";
  }

  public boolean equals(Object o) {
    // An identity match returns at once. Because every instance is a distinct static constant,
    // this is the usual path when a tag is compared with itself.
    if (this == o) return true;
    // Returns false for null and for any other class. The class is final, so only another Extag
    // can get past this check.
    if (o == null || getClass() != o.getClass()) return false;
    final Extag extag = (Extag)o;
    // Compares only the packed value. Name, code text and the etag reference are not compared
    // separately, so two constants whose codes and etag values coincide would be equal.
    return value == extag.value;
  }

  public int hashCode() {
    // Uses the packed value directly, which keeps the hash consistent with equals because both
    // read the same int.
    return value;
  }

  // single-character constants carry an extra mask on their only character
  private static char[] toChars(final String str) {
    // String.toCharArray returns a fresh array, so toChars and decode can change it in place
    // without altering the literal.
    char[] chars = str.toCharArray();
    // Only a one-character array gets the extra step. Empty and longer arrays pass through
    // unchanged.
    if (chars.length == 1) {
      // The compound XOR narrows back to char implicitly. decode later applies key 107 at index 0,
      // so a lone character ends up XORed with 94 ^ 107 = 53 overall.
      chars[0] ^= 94;
    }
    return chars;
  }

  // removes the rotating five-value XOR mask from the string constants
  private static String decode(char[] chars) {
    // Walks each position once and picks a key from the index modulo 5, giving the cycle 107, 52,
    // 42, 1, 94. For example, index 7 gives 7 % 5 = 2 and so key 42. An empty array skips the
    // loop.
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The index is never negative, so i % 5 always falls between 0 and 4 and each case is
      // reachable.
      switch (i % 5) {
        case 0:
          key = 107;
          break;
        case 1:
          key = 52;
          break;
        case 2:
          key = 42;
          break;
        case 3:
          key = 1;
          break;
        default:
          // Reached only when i % 5 is 4, since cases 0 to 3 are handled above.
          key = 94;
          break;
      }
      // XORs the character in place. XOR is its own inverse, so applying the same key at the same
      // position a second time would restore the original character.
      chars[i] ^= key;
    }
    // Interning returns a canonical instance for equal contents, so identical names decoded for
    // different constants share one String object.
    return new String(chars).intern();
  }
}
