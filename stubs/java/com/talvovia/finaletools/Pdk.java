package com.talvovia.finaletools;

/*
 * STAND-IN FOR THE HOST. The real Pdk is the native bridge into the
 * music-notation host program, which is not on these machines. This plain
 * stand-in keeps the document's records in memory, copies a record's own
 * fields by reflection the way the bridge does, reads and writes the whole
 * document as a text file, and computes the host's other answers from the
 * document's own records.
 *
 * The document file (UTF-8, a record a line, '#' starts a comment line):
 *
 *   VERSION FIN_2K8
 *   <Extag constant> <keys...> <field>=<value> ...
 *
 * Keys: Other = cmper inci; Detail = cmper1 cmper2 inci; Prefs = number;
 * RawText = number. Fields are the record class's own Java field names
 * (non-static, non-final, non-transient, of the class and its superclasses,
 * the key fields left out; a field holding one of the package's value objects,
 * such as a smart shape's segment, is written field by field as
 * <field>.<its field>=<value>); values are numbers, true/false, or text with
 * \n, \s (space) and \\ escaped, and arrays are comma lists (a comma inside a
 * text is \c).
 *
 * Frames, entries and notes have lines of their own kinds:
 *
 *   FRAME <frame> entries=<entnum>,<entnum>,...
 *   ENTRY <entnum> <field>=<value> ...
 *   NOTE <entnum> <index> <field>=<value> ...
 *
 * A frame lists the entries of one staff's measure's layer in their order;
 * the measure's DT_GFHOLD detail (instrument, measure) names the frame of
 * each layer in its frames field (0: none). ENTRY fields are Entry's own
 * (dura, numNotes, ef and xef: flag words with the bits of Entry$Flags and
 * Entry$ExtFlags, orgposi); NOTE fields are Note's (noteID, tcd: the
 * harmonic level, alteration, flag: the bits of Note$Flags), the note's
 * index counting from 0 in its entry.
 *
 * Layout: a measure is on the system whose OT_STAFF_SYSTEM_SPEC(_2001)
 * record carries it (startMeas up to the one before endMeas), and that
 * system on the last page whose OT_PAGE_SPEC's firstSystem is not after it;
 * the engraving's positions are plain ones (see getTgfEntryMetrics).
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Pdk {

	/** The kinds of keyed record and the base class that holds each one's key fields. */
	private static final int OTHER = 0, DETAIL = 1, PREFS = 2, TEXT = 3;

	private static final String[][] KEY_FIELDS = {
		{ "cmper", "inci" },
		{ "cmper1", "cmper2", "inci" },
		{ "prefNumber" },
		{ "rawTextNumber" },
	};

	private static final int NUMBER_OF_LAYERS = 4;

	/** Records by tag value, then by their packed key; a record is its field values, encoded. */
	private final Map<Integer, TreeMap<Long, Map<String, String>>> records =
			new HashMap<Integer, TreeMap<Long, Map<String, String>>>();

	/** The Extag constant of each tag value, by name, for the document file. */
	private static final Map<Integer, String> TAG_NAMES = new HashMap<Integer, String>();
	private static final Map<String, Extag> TAGS = new HashMap<String, Extag>();

	static {
		for (Field f : Extag.class.getDeclaredFields()) {
			if (f.getType() == Extag.class && Modifier.isStatic(f.getModifiers())) {
				try {
					f.setAccessible(true);
					Extag tag = (Extag) f.get(null);
					TAGS.put(f.getName(), tag);
					if (!TAG_NAMES.containsKey(tag.getValue()))
						TAG_NAMES.put(tag.getValue(), f.getName());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private Version version = Version.FIN_2K8;

	/** The document's format version. */
	public Version getVersion() {
		return version;
	}

	//----------------------------------------------------------------
	//	keys and fields
	//----------------------------------------------------------------

	private static long pack(int a, int b, int c) {
		return ((long) (a + 32768) << 32) | ((long) (b + 32768) << 16) | (c + 32768);
	}

	private static int unpack(long key, int part) {
		return (int) ((key >> (32 - 16 * part)) & 0xFFFF) - 32768;
	}

	private static int kind(Object rec) {
		if (rec instanceof Other)
			return OTHER;
		if (rec instanceof Detail)
			return DETAIL;
		if (rec instanceof Prefs)
			return PREFS;
		return TEXT;
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * The record's data fields: non-static, non-final, non-transient, of its class and
	 * superclasses;
	 * a field that holds one of the package's own value objects (a smart shape's
	 * segments, say) is stored field by field under its name and a dot.
	 */
	private static List<Field> dataFields(Object rec, boolean top) {
		List<Field> fields = new ArrayList<Field>();
		String[] keys = top ? KEY_FIELDS[kind(rec)] : new String[0];
		for (Class<?> c = rec.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || isKey(keys, f.getName())
						|| !(isValueObject(f.getType()) || (!Modifier.isFinal(m) && isStorable(f.getType()))))
					continue;
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	/** How deep value objects are followed: a segment's end point, and no further. */
	private static final int MAX_DEPTH = 2;

	private static int depth(String prefix) {
		return prefix.length() - prefix.replace(".", "").length();
	}

	private static boolean isValueObject(Class<?> t) {
		return !t.isArray() && !t.isPrimitive() && !t.isInterface()
				&& t.getPackage() == Pdk.class.getPackage() && t != Pdk.class
				&& t != Version.class && t != Extag.class && t != Etag.class
				&& !Other.class.isAssignableFrom(t) && !Detail.class.isAssignableFrom(t)
				&& !Prefs.class.isAssignableFrom(t) && t != RawText.class;
	}

	private static boolean isKey(String[] keys, String name) {
		for (String k : keys)
			if (k.equals(name))
				return true;
		return false;
	}

	private static boolean isStorable(Class<?> t) {
		if (t.isArray())
			t = t.getComponentType();
		return t.isPrimitive() || t == String.class;
	}

	private static int tagValue(Object rec) {
		try {
			return field(rec.getClass(), "tagValue").getInt(rec);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int[] key(Object rec) {
		String[] names = KEY_FIELDS[kind(rec)];
		int[] k = new int[3];
		try {
			for (int i = 0; i < names.length; i++)
				k[3 - names.length + i] = field(rec.getClass(), names[i]).getShort(rec);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return k;
	}

	private static void setKey(Object rec, long key) {
		String[] names = KEY_FIELDS[kind(rec)];
		try {
			for (int i = 0; i < names.length; i++)
				field(rec.getClass(), names[i]).setShort(rec, (short) unpack(key, 3 - names.length + i));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> snapshot(Object rec) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		snapshot(rec, "", values);
		return values;
	}

	private static void snapshot(Object rec, String prefix, Map<String, String> values) {
		try {
			for (Field f : dataFields(rec, prefix.length() == 0)) {
				Object v = f.get(rec);
				if (!isValueObject(f.getType()))
					values.put(prefix + f.getName(), encode(v));
				else if (v != null && depth(prefix) < MAX_DEPTH)
					snapshot(v, prefix + f.getName() + ".", values);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void restore(Object rec, Map<String, String> values) {
		restore(rec, "", values);
	}

	private static void restore(Object rec, String prefix, Map<String, String> values) {
		try {
			for (Field f : dataFields(rec, prefix.length() == 0)) {
				if (!isValueObject(f.getType())) {
					String v = values.get(prefix + f.getName());
					if (v != null)
						f.set(rec, decode(v, f.getType()));
					continue;
				}
				Object v = f.get(rec);
				if (v == null && !Modifier.isFinal(f.getModifiers())) {
					java.lang.reflect.Constructor<?> make = f.getType().getDeclaredConstructor();
					make.setAccessible(true);
					v = make.newInstance();
					f.set(rec, v);
				}
				if (v != null && depth(prefix) < MAX_DEPTH)
					restore(v, prefix + f.getName() + ".", values);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private TreeMap<Long, Map<String, String>> table(int tagValue) {
		TreeMap<Long, Map<String, String>> t = records.get(tagValue);
		if (t == null) {
			t = new TreeMap<Long, Map<String, String>>();
			records.put(tagValue, t);
		}
		return t;
	}

	//----------------------------------------------------------------
	//	the record store
	//----------------------------------------------------------------

	private boolean create(Object rec, int a, int b, int c) {
		TreeMap<Long, Map<String, String>> t = table(tagValue(rec));
		if (b == -1 && kind(rec) == OTHER) {
			// a new cmper: one past the highest in use
			b = 1;
			for (Long k : t.keySet())
				b = Math.max(b, unpack(k, 1) + 1);
		}
		if (c == -1) {
			// a new inci (or a new number): the first free one
			c = kind(rec) == TEXT || kind(rec) == PREFS ? 1 : 0;
			while (t.containsKey(pack(a, b, c)))
				c++;
		}
		long key = pack(a, b, c);
		if (t.containsKey(key))
			return false;
		setKey(rec, key);
		t.put(key, snapshot(rec));
		return true;
	}

	private boolean load(Object rec, int a, int b, int c, int direction) {
		TreeMap<Long, Map<String, String>> t = records.get(tagValue(rec));
		if (t == null)
			return false;
		long key = pack(a, b, c);
		Long found;
		if (direction == 0)
			found = t.containsKey(key) ? Long.valueOf(key) : null;
		else if (direction > 0)
			found = t.higherKey(key);
		else
			found = t.lowerKey(key);
		if (found == null)
			return false;
		setKey(rec, found);
		restore(rec, t.get(found));
		return true;
	}

	private boolean save(Object rec) {
		int[] k = key(rec);
		TreeMap<Long, Map<String, String>> t = records.get(tagValue(rec));
		long key = pack(k[0], k[1], k[2]);
		if (t == null || !t.containsKey(key))
			return false;
		t.put(key, snapshot(rec));
		return true;
	}

	private boolean delete(Object rec) {
		int[] k = key(rec);
		TreeMap<Long, Map<String, String>> t = records.get(tagValue(rec));
		return t != null && t.remove(pack(k[0], k[1], k[2])) != null;
	}

	boolean createOther(Other rec, short cmper, short inci) {
		return create(rec, 0, cmper, inci);
	}

	boolean loadOther(Other rec, short cmper, short inci, int direction) {
		return load(rec, 0, cmper, inci, direction);
	}

	boolean saveOther(Other rec) {
		return save(rec);
	}

	boolean deleteOther(Other rec) {
		return delete(rec);
	}

	boolean createDetail(Detail rec, short cmper1, short cmper2, short inci) {
		return create(rec, cmper1, cmper2, inci);
	}

	boolean loadDetail(Detail rec, short cmper1, short cmper2, short inci, int direction) {
		return load(rec, cmper1, cmper2, inci, direction);
	}

	boolean saveDetail(Detail rec) {
		return save(rec);
	}

	boolean deleteDetail(Detail rec) {
		return delete(rec);
	}

	/**
	 * Prefs are created where they are first saved, the way the host keeps a
	 * full set: one not saved yet loads as false but takes its number.
	 */
	boolean loadPrefs(Prefs rec, short number) {
		setKey(rec, pack(0, 0, number));
		return load(rec, 0, 0, number, 0);
	}

	boolean savePrefs(Prefs rec) {
		int[] k = key(rec);
		table(tagValue(rec)).put(pack(0, 0, k[2]), snapshot(rec));
		return true;
	}

	boolean createRawText(RawText rec, short number) {
		return create(rec, 0, 0, number);
	}

	boolean loadRawText(RawText rec, short number, int direction) {
		return load(rec, 0, 0, number, direction);
	}

	boolean saveRawText(RawText rec) {
		return save(rec);
	}

	boolean deleteRawText(RawText rec) {
		return delete(rec);
	}

	/** Whether the document holds any text of this record's kind. */
	boolean anyRawText(RawText rec) {
		TreeMap<Long, Map<String, String>> t = records.get(tagValue(rec));
		return t != null && !t.isEmpty();
	}

	//----------------------------------------------------------------
	//	reading the document's records by tag, for the host's answers
	//----------------------------------------------------------------

	private TreeMap<Long, Map<String, String>> table(String tagName) {
		TreeMap<Long, Map<String, String>> t = records.get(TAGS.get(tagName).getValue());
		return t == null ? new TreeMap<Long, Map<String, String>>() : t;
	}

	private static int intValue(Map<String, String> rec, String name, int missing) {
		String v = rec == null ? null : rec.get(name);
		return v == null ? missing : Integer.parseInt(v);
	}

	//----------------------------------------------------------------
	//	the host's answers
	//----------------------------------------------------------------

	/**
	 * The platform the document is kept on: the charset bank most of its fonts
	 * carry (FontInfo's charsetAndOS, high four bits: 1 Mac, 2 Windows), or this
	 * machine's where its fonts name none.
	 */
	String finalePlatform() {
		int mac = 0;
		int win = 0;
		for (Map<String, String> font : table("XOT_FONT_INFO").values()) {
			int bank = (intValue(font, "charsetAndOS", 0) >> 12) & 0xF;
			mac += bank == 1 ? 1 : 0;
			win += bank == 2 ? 1 : 0;
		}
		if (mac == 0 && win == 0)
			return System.getProperty("os.name", "").startsWith("Mac") ? "MAC" : "WIN";
		return mac > win ? "MAC" : "WIN";
	}

	/** The number of the document's font of this name (its XOT_FONT_INFO cmper), or -1. */
	short fontNameToNum(String name) {
		for (Map.Entry<Long, Map<String, String>> e : table("XOT_FONT_INFO").entrySet())
			if (name.equals(unescape(e.getValue().get("fontName"))))
				return (short) unpack(e.getKey(), 1);
		return -1;
	}

	/** The name of the document's font of this number, or an empty string. */
	String fontNumToName(short num) {
		Map<String, String> rec = table("XOT_FONT_INFO").get(pack(0, num, 0));
		return rec == null || rec.get("fontName") == null ? "" : unescape(rec.get("fontName"));
	}

	String formatMessage(String pattern, Object[] args) {
		return MessageFormat.format(pattern, args == null ? new Object[0] : args);
	}

	/** The number of layers: the document's layer prefs, or the host's four where it has none. */
	short getMaxLayers() {
		int n = table("PF_LAYER_PREFS").size();
		return (short) (n == 0 ? NUMBER_OF_LAYERS : n);
	}

	/** A measure's length in EDUs, from its time signature (beats of divbeat EDUs each). */
	int getMeasureDuration(short inst, short meas) {
		Map<String, String> spec = table("OT_MEASURE_SPEC").get(pack(0, meas, 0));
		return intValue(spec, "beats", 4) * intValue(spec, "divbeat", Duration$Type.QUARTER);
	}

	/** The instrument at a slot (1-based) of the document's staff list. */
	short slotToInst(short slot) {
		return slotToInst(slot, (short) 0);
	}

	/** The instrument at a slot (1-based) of a system's staff list (0: the whole score). */
	short slotToInst(short slot, short system) {
		Map<String, String> used = table("OT_INSTRUMENT_USED").get(pack(0, system, slot - 1));
		return (short) intValue(used, "inst", 0);
	}

	/** The slot (1-based) of an instrument in the document's staff list, or 0. */
	short instToSlot(short inst) {
		for (Map.Entry<Long, Map<String, String>> e : table("OT_INSTRUMENT_USED").entrySet())
			if (unpack(e.getKey(), 1) == 0 && intValue(e.getValue(), "inst", 0) == inst)
				return (short) (unpack(e.getKey(), 2) + 1);
		return 0;
	}

	/**
	 * Applies the caret command at the start of a text to the text record (font,
	 * size and effects) and answers the text after it; a text that starts with
	 * no command it knows comes back as it was.
	 */
	String parseCaretCommand(RawText rec, String text) {
		if (text.startsWith("^^")) {
			setField(rec, "singleCaret", Boolean.TRUE);
			return text.substring(2);
		}
		int open = text.indexOf('(');
		int close = text.indexOf(')');
		if (!text.startsWith("^") || open < 0 || close < open)
			return text;
		String command = text.substring(1, open);
		String[] args = text.substring(open + 1, close).split(",");
		try {
			if (command.startsWith("font")) {
				short num = fontNameToNum(args[0]);
				setField(rec, "font", Short.valueOf(num < 0 ? 0 : num));
			} else if (command.equals("size")) {
				setField(rec, "size", Short.valueOf(args[0].trim()));
			} else if (command.equals("nfx")) {
				setField(rec, "efx", Short.valueOf((short) Integer.parseInt(args[0].trim())));
			}
		} catch (NumberFormatException e) {
			return text;
		}
		return text.substring(close + 1);
	}

	private static void setField(Object rec, String name, Object value) {
		try {
			field(rec.getClass(), name).set(rec, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	//---- entries, notes and frames ----
	//
	// The entries of a staff's measure are kept in frames, one a layer: the
	// measure's DT_GFHOLD detail (instrument, measure) names the frame of each
	// layer in its `frames` field (0: none). A frame lists its entries by entry
	// number, in their order; an entry's notes are kept by its number and their
	// index in it. Entry details are keyed by the entry number (cmper1 its high
	// 16 bits, cmper2 its low 16 bits).

	/** A staff space in EVPUs, and a step of the staff (half a space). */
	private static final int EVPU_SPACE = 24;
	private static final int EVPU_STEP = EVPU_SPACE / 2;
	/** How far apart the staves are, top line to top line. */
	private static final int STAFF_DISTANCE = 12 * EVPU_SPACE;
	/** The width of a notehead or rest, and the length of a stem. */
	private static final int HEAD_WIDTH = 28;
	private static final int STEM_LENGTH = 7 * EVPU_STEP;
	/** The staff steps (from middle C) of the top staff line and the middle line: a treble staff. */
	private static final int TOP_LINE_STEP = 10;
	private static final int MIDDLE_LINE_STEP = 6;
	/** A note's ID that makes it the position of a rest. */
	private static final short REST_NOTE_ID = 31;
	/** Semitones above C of the natural steps C D E F G A B. */
	private static final int[] NATURAL_SEMITONES = { 0, 2, 4, 5, 7, 9, 11 };
	/** The fields of an entry that are its key or that the host computes when it loads a frame. */
	private static final String[] ENTRY_COMPUTED = { "entnum", "actdur", "elldur" };

	/** The frames by number: their entry numbers in order. */
	private final TreeMap<Integer, int[]> frameRecords = new TreeMap<Integer, int[]>();
	/** The entries by number, and their notes in order. */
	private final TreeMap<Integer, Map<String, String>> entryRecords = new TreeMap<Integer, Map<String, String>>();
	private final Map<Integer, List<Map<String, String>>> noteRecords = new HashMap<Integer, List<Map<String, String>>>();
	/** The highest entry number handed out. */
	private int lastEntryNumber = 0;

	/** A new entry number, unused in the document. */
	int newEntryNumber() {
		if (!entryRecords.isEmpty())
			lastEntryNumber = Math.max(lastEntryNumber, entryRecords.lastKey());
		return ++lastEntryNumber;
	}

	private int gfholdTag() {
		return TAGS.get("DT_GFHOLD").getValue();
	}

	/** The frame numbers of a staff's measure, by layer (from its DT_GFHOLD detail). */
	private int[] frameNumbers(short inst, short meas) {
		Map<String, String> gfhold = table(gfholdTag()).get(pack(inst, meas, 0));
		String list = gfhold == null ? null : gfhold.get("frames");
		return list == null ? new int[0] : (int[]) decode(list, int[].class);
	}

	private int frameNumber(short inst, short meas, short layer) {
		int[] numbers = frameNumbers(inst, meas);
		return layer >= 0 && layer < numbers.length ? numbers[layer] : 0;
	}

	/** Names a layer's frame in the staff's measure's DT_GFHOLD detail, making the detail if need be. */
	private void setFrameNumber(short inst, short meas, short layer, int frame) {
		int[] old = frameNumbers(inst, meas);
		short[] numbers = new short[Math.max(Math.max(old.length, NUMBER_OF_LAYERS), layer + 1)];
		for (int i = 0; i < old.length; i++)
			numbers[i] = (short) old[i];
		numbers[layer] = (short) frame;
		long key = pack(inst, meas, 0);
		Map<String, String> gfhold = table(gfholdTag()).get(key);
		if (gfhold == null) {
			gfhold = new LinkedHashMap<String, String>();
			table(gfholdTag()).put(key, gfhold);
		}
		gfhold.put("frames", encode(numbers));
	}

	/**
	 * The entries of a staff's measure's layer, in their order, with their
	 * notes, actual durations and starts; null if the document holds no such frame.
	 */
	List<Entry> loadTgfEntries(short inst, short meas, short layer) {
		int[] numbers = frameRecords.get(frameNumber(inst, meas, layer));
		if (numbers == null)
			return null;
		List<Entry> list = new ArrayList<Entry>();
		for (int entnum : numbers) {
			Map<String, String> values = entryRecords.get(entnum);
			if (values == null)
				continue;
			Entry entry = new Entry(entnum);
			restore(entry, values);
			List<Map<String, String>> notes = noteRecords.get(entnum);
			for (int i = 0; notes != null && i < notes.size(); i++)
				if (notes.get(i) != null)
					restore(entry.getNote(i), notes.get(i));
			list.add(entry);
		}
		computeDurations(list);
		return list;
	}

	/**
	 * Writes the entries of a staff's measure's layer, making the frame if
	 * the document has none. Entries the frame held and no longer holds are
	 * deleted, with their notes and details. Notes of the entries' note counts
	 * without an ID get the next ID of their entry.
	 */
	boolean saveTgfEntries(short inst, short meas, short layer, List<Entry> list) {
		int frame = frameNumber(inst, meas, layer);
		if (frame <= 0) {
			frame = frameRecords.isEmpty() ? 1 : frameRecords.lastKey() + 1;
			setFrameNumber(inst, meas, layer, frame);
		}
		int[] numbers = new int[list.size()];
		java.util.Set<Integer> kept = new java.util.HashSet<Integer>();
		for (int i = 0; i < list.size(); i++) {
			Entry entry = list.get(i);
			numbers[i] = entry.getEntnum();
			kept.add(entry.getEntnum());
			Map<String, String> values = snapshot(entry);
			for (String name : ENTRY_COMPUTED)
				values.remove(name);
			entryRecords.put(entry.getEntnum(), values);
			List<Map<String, String>> notes = new ArrayList<Map<String, String>>();
			int nextID = 1;
			for (int j = 0; j < entry.getNumNotes(); j++)
				nextID = Math.max(nextID, entry.getNote(j).getNoteID() + 1);
			for (int j = 0; j < entry.getNumNotes(); j++) {
				Note note = entry.getNote(j);
				if (note.getNoteID() == 0)
					note.setNoteID((short) nextID++);
				notes.add(snapshot(note));
			}
			noteRecords.put(entry.getEntnum(), notes);
			lastEntryNumber = Math.max(lastEntryNumber, entry.getEntnum());
		}
		int[] old = frameRecords.get(frame);
		for (int i = 0; old != null && i < old.length; i++)
			if (!kept.contains(old[i]))
				deleteEntryRecords(old[i]);
		frameRecords.put(frame, numbers);
		return true;
	}

	/** Deletes an entry, its notes and its details. */
	private void deleteEntryRecords(int entnum) {
		entryRecords.remove(entnum);
		noteRecords.remove(entnum);
		for (Map.Entry<Integer, TreeMap<Long, Map<String, String>>> t : records.entrySet()) {
			String name = TAG_NAMES.get(t.getKey());
			if (name != null && name.startsWith("ED_"))
				entryDetails(t.getValue(), entnum).clear();
		}
	}

	/** The details of an entry in a table of entry details: all the incis of its key. */
	private static Map<Long, Map<String, String>> entryDetails(TreeMap<Long, Map<String, String>> table, int entnum) {
		short high = (short) (entnum >>> 16);
		short low = (short) entnum;
		return table.subMap(pack(high, low, Short.MIN_VALUE), true, pack(high, low, Short.MAX_VALUE), true);
	}

	/**
	 * Sets the actual durations and starts of a frame's entries: a tuplet (an
	 * ED_TUPLET detail of the entry that starts it: tupNum notes of tupSymDur
	 * in the time of refNum of refDur) scales the entries it spans; grace notes
	 * take no time. Voice 2 entries start where the voice 1 entry that
	 * controls them starts, and run beside it.
	 */
	private void computeDurations(List<Entry> list) {
		List<long[]> tuplets = new ArrayList<long[]>();
		// the voices' exact positions; an entry's start and end are them rounded
		double voice1 = 0.0;
		double voice2 = 0.0;
		double controller = 0.0;
		boolean wasV2 = false;
		TreeMap<Long, Map<String, String>> tupletTable = table("ED_TUPLET");
		for (Entry entry : list) {
			for (Map<String, String> t : entryDetails(tupletTable, entry.getEntnum()).values()) {
				long span = (long) intValue(t, "tupNum", 0) * intValue(t, "tupSymDur", 0);
				long time = (long) intValue(t, "refNum", 0) * intValue(t, "refDur", 0);
				if (span > 0 && time > 0)
					tuplets.add(new long[] { span, time, span });
			}
			double length = 0.0;
			if (!entry.isGraceNote()) {
				length = entry.getDura();
				for (long[] t : tuplets)
					length = length * t[1] / t[0];
				for (int i = tuplets.size() - 1; i >= 0; i--) {
					tuplets.get(i)[2] -= entry.getDura();
					if (tuplets.get(i)[2] <= 0)
						tuplets.remove(i);
				}
			}
			double start;
			if (entry.isV2()) {
				if (!wasV2)
					voice2 = controller;
				start = voice2;
				voice2 += length;
			} else {
				if (entry.isV1Controller())
					controller = voice1;
				start = voice1;
				voice1 += length;
			}
			setField(entry, "elldur", Integer.valueOf((int) Math.round(start)));
			setField(entry, "actdur", Integer.valueOf((int) (Math.round(start + length) - Math.round(start))));
			wasV2 = entry.isV2();
		}
	}

	/**
	 * The MIDI key of a note's packed pitch (Note.getExnote()) in a key
	 * signature (sharps, or flats if negative): the harmonic level counts
	 * steps from the key's tonic in the octave of middle C (MIDI 60).
	 */
	short noteToMidi(short exnote, short key) {
		int step = Math.floorMod(4 * key, 7) + (exnote >> Note.ALTERATION_BITS);
		int letter = Math.floorMod(step, 7);
		// the alteration, sign extended from its low bits
		int alteration = (exnote << (32 - Note.ALTERATION_BITS)) >> (32 - Note.ALTERATION_BITS);
		int midi = 60 + 12 * Math.floorDiv(step, 7) + NATURAL_SEMITONES[letter] + Pitch.keyAlter(key, letter)
				+ alteration;
		return (short) Math.max(0, Math.min(127, midi));
	}

	/** A measure's width as written (its measure spec's width), else its natural width. */
	private int measureWidth(short meas) {
		int width = intValue(table("OT_MEASURE_SPEC").get(pack(0, meas, 0)), "width", 0);
		return width > 0 ? width : naturalWidth(meas);
	}

	/** The width a measure takes unstretched: a space either side and four a quarter note. */
	private int naturalWidth(short meas) {
		return 2 * EVPU_SPACE + 4 * EVPU_SPACE * getMeasureDuration((short) 0, meas) / Duration$Type.QUARTER;
	}

	/** The document's system records, by key. */
	private TreeMap<Long, Map<String, String>> systems() {
		TreeMap<Long, Map<String, String>> t = table("OT_STAFF_SYSTEM_SPEC_2001");
		return t.isEmpty() ? table("OT_STAFF_SYSTEM_SPEC") : t;
	}

	/**
	 * The system a measure is on: the one whose measures (startMeas to the
	 * one before endMeas) hold it, else that of the measure before it, else
	 * the first system (0 where the document has none).
	 */
	private short systemOf(short meas) {
		TreeMap<Long, Map<String, String>> systems = systems();
		if (systems.isEmpty())
			return 0;
		for (int m = meas; m >= 1; m--)
			for (Map.Entry<Long, Map<String, String>> e : systems.entrySet())
				if (intValue(e.getValue(), "startMeas", 0) <= m && m < intValue(e.getValue(), "endMeas", 0))
					return (short) unpack(e.getKey(), 1);
		return (short) unpack(systems.firstKey(), 1);
	}

	/** The page a system is on: the last one whose first system is not after it, else the first page. */
	private Map<String, String> pageOf(short system) {
		TreeMap<Long, Map<String, String>> pages = table("OT_PAGE_SPEC");
		Map<String, String> page = pages.isEmpty() ? null : pages.firstEntry().getValue();
		for (Map<String, String> p : pages.values()) {
			int first = intValue(p, "firstSystem", 0);
			if (first > 0 && first <= system)
				page = p;
		}
		return page;
	}

	/** A page's or system's scaling, as a factor. */
	private static double percent(Map<String, String> rec) {
		return intValue(rec, "percent", 100) / 100.0;
	}

	/**
	 * Where a measure starts, before the page's and the system's reductions:
	 * the measures of a system stand side by side from its page's left margin
	 * and its own left (the page's margin is on the reduced page, the
	 * system's left on the system reduced by the page).
	 */
	private double measureLeft(short meas) {
		short system = systemOf(meas);
		Map<String, String> systemRec = systems().get(pack(0, system, 0));
		Map<String, String> page = pageOf(system);
		double left = intValue(page, "margLeft", 0) / (percent(page) * percent(systemRec))
				+ intValue(systemRec, "left", 0) / percent(systemRec);
		for (short m = (short) (meas - 1); m >= 1 && systemOf(m) == system; m--)
			left += measureWidth(m);
		return left;
	}

	/** The top staff line of a slot's staff: the staves stand one under the other. */
	private static int staffTopLine(short slot) {
		return -(slot - 1) * STAFF_DISTANCE;
	}

	/** The height of a staff step (middle C = 0) on a staff. */
	private static int stepY(int topLine, int step) {
		return topLine - (TOP_LINE_STEP - step) * EVPU_STEP;
	}

	/**
	 * Lays out a frame in plain positions, the way the host's engraving would
	 * report it: the measure's entries spaced by their starts across its
	 * width, noteheads at their staff steps (the harmonic level from middle C,
	 * on a treble staff), stems up for notes below the middle line (or as
	 * frozen). The measure's metrics take the percents of its page and system
	 * and of its staff in the system's staff list (100 where the list has
	 * none), and the width of a backward repeat bar (a heavy line, its space
	 * and the dots) where the measure has one.
	 *
	 * @param tgf the frame, as loaded
	 * @param metrics filled for the frame's first entries, one each (their
	 *            fields set by reflection, the way records are)
	 * @param measureMetrics filled with the measure's metrics, if not null
	 * @param changed whether the frame was just changed (the stand-in always
	 *            lays out the frame as it is)
	 * @return false if the frame has no entries
	 */
	boolean getTgfEntryMetrics(Tgf tgf, EntryMetrics[] metrics, MeasureMetrics measureMetrics, boolean changed) {
		short meas = tgf.getMeas();
		int left = (int) Math.round(measureLeft(meas));
		int width = measureWidth(meas);
		int duration = Math.max(1, getMeasureDuration(tgf.getInst(), meas));
		int topLine = staffTopLine(tgf.getStaffSlot());
		int bottomLine = topLine - 4 * EVPU_SPACE;
		if (measureMetrics != null) {
			setField(measureMetrics, "fipRight", Integer.valueOf(left + width));
			setField(measureMetrics, "fipTop", Integer.valueOf(topLine + 2 * EVPU_SPACE));
			setField(measureMetrics, "fipTopStaffLine", Integer.valueOf(topLine));
			setField(measureMetrics, "fipBottom", Integer.valueOf(bottomLine));
			setField(measureMetrics, "meWidth", Integer.valueOf(width));
			setField(measureMetrics, "horzPercent",
					Integer.valueOf((int) Math.round(10000.0 * width / naturalWidth(meas))));
			short system = systemOf(meas);
			Map<String, String> staff = table("OT_INSTRUMENT_USED").get(pack(0, system, tgf.getStaffSlot() - 1));
			setField(measureMetrics, "pagePercent", Integer.valueOf(intValue(pageOf(system), "percent", 100)));
			setField(measureMetrics, "systemPercent",
					Integer.valueOf(intValue(systems().get(pack(0, system, 0)), "percent", 100)));
			setField(measureMetrics, "staffPercent", Integer.valueOf(system > 0 ? intValue(staff, "percent", 100) : 100));
			Map<String, String> spec = table("OT_MEASURE_SPEC").get(pack(0, meas, 0));
			Map<String, String> heavy = table("XOT_SETTINGS_67").get(pack(0, 0, 0));
			setField(measureMetrics, "backRepWidth", Integer.valueOf((intValue(spec, "flag", 0) & MeasureSpec$Flags.BACK_REP_BAR) == 0 ? 0
					: (intValue(heavy, "barlineHeavyThickness", 0) + intValue(heavy, "barlineFinalSpace", 0)) / 64 + EVPU_STEP));
		}
		int count = Math.min(metrics.length, tgf.getNumEntries());
		for (int i = 0; i < count; i++) {
			Entry entry = tgf.getEntry(i);
			double x = left + (double) width * entry.getElldur() / duration;
			for (int k = i; k < tgf.getNumEntries() && tgf.getEntry(k).isGraceNote(); k++)
				x -= HEAD_WIDTH;
			placeEntry(metrics[i], entry, x, topLine, bottomLine);
		}
		return tgf.getNumEntries() > 0;
	}

	/** Fills an entry's metrics: its heads (seconds beside each other), stem and staff. */
	private void placeEntry(EntryMetrics m, Entry entry, double x, int topLine, int bottomLine) {
		int n = entry.isNote() ? entry.getNumNotes() : 0;
		Integer[] order = new Integer[n];
		for (int j = 0; j < n; j++)
			order[j] = Integer.valueOf(j);
		java.util.Arrays.sort(order, (a, b) -> entry.getNote(a).getTcd() - entry.getNote(b).getTcd());
		short[] ids = new short[n];
		double[] noteX = new double[n];
		double[] noteY = new double[n];
		double top;
		double bottom;
		boolean up;
		if (n == 0) {
			Note rest = entry.getNoteWithID(REST_NOTE_ID);
			top = rest != null && !entry.isFloatRest() ? stepY(topLine, rest.getTcd())
					: stepY(topLine, MIDDLE_LINE_STEP);
			bottom = top;
			up = true;
		} else {
			int lowStep = entry.getNote(order[0]).getTcd();
			int highStep = entry.getNote(order[n - 1]).getTcd();
			top = stepY(topLine, highStep);
			bottom = stepY(topLine, lowStep);
			up = entry.isFreezeStem() ? (entry.getEf() & Entry$Flags.UPSTEM) != 0
					: lowStep + highStep < 2 * MIDDLE_LINE_STEP;
			// a note a step from a note kept on its side of the stem goes to the other side
			boolean lastMoved = false;
			for (int k = 0; k < n; k++) {
				int j = order[up ? k : n - 1 - k];
				Note note = entry.getNote(j);
				boolean moved = false;
				if (k > 0 && !lastMoved) {
					int previous = entry.getNote(order[up ? k - 1 : n - k]).getTcd();
					moved = Math.abs(note.getTcd() - previous) == 1;
				}
				ids[j] = note.getNoteID();
				noteX[j] = moved ? (up ? x + HEAD_WIDTH : x - HEAD_WIDTH) : x;
				noteY[j] = stepY(topLine, note.getTcd());
				lastMoved = moved;
			}
		}
		double headLeft = x;
		double headRight = x + HEAD_WIDTH;
		for (int j = 0; j < n; j++) {
			headLeft = Math.min(headLeft, noteX[j]);
			headRight = Math.max(headRight, noteX[j] + HEAD_WIDTH);
		}
		double headTop = n == 0 ? top + EVPU_SPACE : top + EVPU_STEP;
		double headBottom = n == 0 ? bottom - EVPU_SPACE : bottom - EVPU_STEP;
		MetricsRect stem;
		if (n == 0 || entry.getDura() >= Duration$Type.WHOLE)
			stem = new MetricsRect(x, top, x, bottom);
		else if (up)
			stem = new MetricsRect(x + HEAD_WIDTH - 2, top + STEM_LENGTH, x + HEAD_WIDTH, bottom);
		else
			stem = new MetricsRect(x, top, x + 2, bottom - STEM_LENGTH);
		setField(m, "headRect", new MetricsRect(headLeft, headTop, headRight, headBottom));
		setField(m, "stemRect", stem);
		setField(m, "noteIDs", ids);
		setField(m, "noteX", noteX);
		setField(m, "noteY", noteY);
		setField(m, "topNote", Double.valueOf(top));
		setField(m, "bottomNote", Double.valueOf(bottom));
		setField(m, "staffTop", Double.valueOf(topLine));
		setField(m, "staffBottom", Double.valueOf(bottomLine));
		setField(m, "stemUp", Boolean.valueOf(up));
	}

	/** Reads a FRAME, ENTRY or NOTE line of the document file; false for a line of another kind. */
	private boolean readEntryRecord(String[] words, String where) throws IOException {
		int keys = words[0].equals("FRAME") || words[0].equals("ENTRY") ? 1 : words[0].equals("NOTE") ? 2 : 0;
		if (keys == 0)
			return false;
		Map<String, String> values = fields(words, keys, where);
		int number = Integer.parseInt(words[1]);
		if (words[0].equals("FRAME")) {
			String list = values.get("entries");
			frameRecords.put(number, list == null ? new int[0] : (int[]) decode(list, int[].class));
		} else if (words[0].equals("ENTRY")) {
			entryRecords.put(number, values);
		} else {
			int index = Integer.parseInt(words[2]);
			List<Map<String, String>> notes = noteRecords.get(number);
			if (notes == null) {
				notes = new ArrayList<Map<String, String>>();
				noteRecords.put(number, notes);
			}
			while (notes.size() <= index)
				notes.add(null);
			notes.set(index, values);
		}
		return true;
	}

	/** Writes the frames, entries and notes to the document file. */
	private void writeEntryRecords(PrintWriter out) {
		for (Map.Entry<Integer, int[]> f : frameRecords.entrySet())
			out.println("FRAME " + f.getKey() + " entries=" + encode(f.getValue()));
		for (Map.Entry<Integer, Map<String, String>> e : entryRecords.entrySet()) {
			out.println(fieldLine("ENTRY " + e.getKey(), e.getValue()));
			List<Map<String, String>> notes = noteRecords.get(e.getKey());
			for (int i = 0; notes != null && i < notes.size(); i++)
				if (notes.get(i) != null)
					out.println(fieldLine("NOTE " + e.getKey() + " " + i, notes.get(i)));
		}
	}

	private static String fieldLine(String start, Map<String, String> values) {
		StringBuilder line = new StringBuilder(start);
		for (Map.Entry<String, String> v : values.entrySet())
			line.append(' ').append(v.getKey()).append('=').append(v.getValue());
		return line.toString();
	}

	//---- end of entries, notes and frames ----

	//----------------------------------------------------------------
	//	the document file
	//----------------------------------------------------------------

	/** Reads a document file into a new document. */
	public static Pdk open(File file) throws IOException {
		Pdk fx = new Pdk();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			int lineNumber = 0;
			while ((line = in.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] words = line.split("\\s+");
				if (words[0].equals("VERSION")) {
					fx.version = versionNamed(words[1]);
					if (fx.version == null)
						throw new IOException(file + ":" + lineNumber + ": unknown version " + words[1]);
					continue;
				}
				if (fx.readEntryRecord(words, file + ":" + lineNumber))
					continue;
				fx.readRecord(words, file + ":" + lineNumber);
			}
		} finally {
			in.close();
		}
		return fx;
	}

	/** The format version of a name (the name of a Version constant), or null. */
	private static Version versionNamed(String name) {
		try {
			Field f = Version.class.getDeclaredField(name);
			return f.getType() == Version.class && Modifier.isStatic(f.getModifiers()) ? (Version) f.get(null) : null;
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return null;
		}
	}

	private void readRecord(String[] words, String where) throws IOException {
		Extag tag = TAGS.get(words[0]);
		if (tag == null)
			throw new IOException(where + ": unknown record " + words[0]);
		int keys = keyCount(words[0]);
		Map<String, String> values = fields(words, keys, where);
		int[] k = new int[3];
		for (int i = 0; i < keys; i++)
			k[3 - keys + i] = Integer.parseInt(words[1 + i]);
		table(tag.getValue()).put(pack(k[0], k[1], k[2]), values);
	}

	/** The field=value words of a line, after its kind and its key numbers. */
	private static Map<String, String> fields(String[] words, int keys, String where) throws IOException {
		if (words.length < 1 + keys)
			throw new IOException(where + ": " + keys + " key numbers expected");
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1 + keys; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq < 0)
				throw new IOException(where + ": field=value expected: " + words[i]);
			values.put(words[i].substring(0, eq), words[i].substring(eq + 1));
		}
		return values;
	}

	/** How many key numbers a record of this tag has in the document file. */
	private static int keyCount(String tagName) {
		if (tagName.startsWith("PF_") || tagName.startsWith("GB_") || tagName.startsWith("TX_"))
			return 1;
		if (tagName.startsWith("OT_") || tagName.startsWith("XOT_"))
			return 2;
		return 3;
	}

	/** Writes the whole document to a file. */
	public void save(File file) throws IOException {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(file), StandardCharsets.UTF_8));
		try {
			out.println("VERSION " + version);
			for (Map.Entry<Integer, TreeMap<Long, Map<String, String>>> t : new TreeMap<Integer, TreeMap<Long, Map<String, String>>>(records).entrySet()) {
				String name = TAG_NAMES.get(t.getKey());
				int keys = keyCount(name);
				for (Map.Entry<Long, Map<String, String>> r : t.getValue().entrySet()) {
					StringBuilder start = new StringBuilder(name);
					for (int i = 0; i < keys; i++)
						start.append(' ').append(unpack(r.getKey(), 3 - keys + i));
					out.println(fieldLine(start.toString(), r.getValue()));
				}
			}
			writeEntryRecords(out);
		} finally {
			out.close();
		}
		if (out.checkError())
			throw new IOException("could not write " + file);
	}

	/** How many records of this tag the document holds. */
	public int count(String tagName) {
		return table(tagName).size();
	}

	//----------------------------------------------------------------
	//	values in the document file's form
	//----------------------------------------------------------------

	private static String encode(Object v) {
		if (v == null)
			return "";
		if (v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(v); i++) {
				if (i > 0)
					sb.append(',');
				sb.append(encode(Array.get(v, i)).replace(",", "\\c"));
			}
			return sb.toString();
		}
		if (v instanceof Character)
			return Integer.toString((Character) v);
		if (v instanceof String)
			return escape((String) v);
		return v.toString();
	}

	private static Object decode(String s, Class<?> type) {
		if (type.isArray()) {
			String[] parts = s.length() == 0 ? new String[0] : s.split(",", -1);
			Object a = Array.newInstance(type.getComponentType(), parts.length);
			for (int i = 0; i < parts.length; i++)
				Array.set(a, i, decode(parts[i].replace("\\c", ","), type.getComponentType()));
			return a;
		}
		if (type == String.class)
			return unescape(s);
		if (type == boolean.class)
			return Boolean.valueOf(s);
		if (type == char.class)
			return Character.valueOf((char) Integer.parseInt(s));
		if (type == float.class)
			return Float.valueOf(s);
		if (type == double.class)
			return Double.valueOf(s);
		long n = s.length() == 0 ? 0 : Long.parseLong(s);
		if (type == short.class)
			return Short.valueOf((short) n);
		if (type == int.class)
			return Integer.valueOf((int) n);
		if (type == byte.class)
			return Byte.valueOf((byte) n);
		return Long.valueOf(n);
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace(" ", "\\s");
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 's' ? ' ' : n == 'c' ? ',' : n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}
}
