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
 * (non-static, non-final, of the class and its superclasses, the key fields
 * left out); values are numbers, true/false, or text with \n, \s (space) and
 * \\ escaped, and arrays are comma lists (a comma inside a text is \c).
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

	public Pdk() {
	}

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

	/** The record's data fields: non-static, non-final, of its class and superclasses. */
	private static List<Field> dataFields(Object rec) {
		List<Field> fields = new ArrayList<Field>();
		String[] keys = KEY_FIELDS[kind(rec)];
		for (Class<?> c = rec.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()
						|| !isStorable(f.getType()) || isKey(keys, f.getName()))
					continue;
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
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
		try {
			for (Field f : dataFields(rec))
				values.put(f.getName(), encode(f.get(rec)));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static void restore(Object rec, Map<String, String> values) {
		try {
			for (Field f : dataFields(rec)) {
				String v = values.get(f.getName());
				if (v != null)
					f.set(rec, decode(v, f.getType()));
			}
		} catch (IllegalAccessException e) {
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

	/** Prefs are created where they are first saved, the way the host keeps a full set. */
	boolean loadPrefs(Prefs rec, short number) {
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

	/** The platform the document is kept on: this machine's. */
	String finalePlatform() {
		return System.getProperty("os.name", "").startsWith("Mac") ? "MAC" : "WIN";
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
		return intValue(spec, "beats", 4) * intValue(spec, "divbeat", 1024);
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
					fx.version = Version.forName(words[1]);
					if (fx.version == null)
						throw new IOException(file + ":" + lineNumber + ": unknown version " + words[1]);
					continue;
				}
				fx.readRecord(words, file + ":" + lineNumber);
			}
		} finally {
			in.close();
		}
		return fx;
	}

	private void readRecord(String[] words, String where) throws IOException {
		Extag tag = TAGS.get(words[0]);
		if (tag == null)
			throw new IOException(where + ": unknown record " + words[0]);
		int keys = keyCount(words[0]);
		if (words.length < 1 + keys)
			throw new IOException(where + ": " + keys + " key numbers expected");
		int[] k = new int[3];
		for (int i = 0; i < keys; i++)
			k[3 - keys + i] = Integer.parseInt(words[1 + i]);
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1 + keys; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq < 0)
				throw new IOException(where + ": field=value expected: " + words[i]);
			values.put(words[i].substring(0, eq), words[i].substring(eq + 1));
		}
		table(tag.getValue()).put(pack(k[0], k[1], k[2]), values);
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
					StringBuilder line = new StringBuilder(name);
					for (int i = 0; i < keys; i++)
						line.append(' ').append(unpack(r.getKey(), 3 - keys + i));
					for (Map.Entry<String, String> v : r.getValue().entrySet())
						line.append(' ').append(v.getKey()).append('=').append(v.getValue());
					out.println(line);
				}
			}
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
		long n = s.length() == 0 ? 0 : (type == double.class || type == float.class ? 0 : Long.parseLong(s));
		if (type == short.class)
			return Short.valueOf((short) n);
		if (type == int.class)
			return Integer.valueOf((int) n);
		if (type == long.class)
			return Long.valueOf(n);
		if (type == byte.class)
			return Byte.valueOf((byte) n);
		if (type == float.class)
			return Float.valueOf(s);
		return Double.valueOf(s);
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
