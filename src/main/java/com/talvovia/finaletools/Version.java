package com.talvovia.finaletools;

/** The document format versions, oldest first. */
final class Version {

	public static final Version FIN_2K = new Version("FIN_2K", 2000);
	public static final Version FIN_2K1 = new Version("FIN_2K1", 2001);
	public static final Version FIN_2K2 = new Version("FIN_2K2", 2002);
	public static final Version FIN_2K3 = new Version("FIN_2K3", 2003);
	public static final Version FIN_2K4 = new Version("FIN_2K4", 2004);
	public static final Version FIN_2K5 = new Version("FIN_2K5", 2005);
	public static final Version FIN_2K6 = new Version("FIN_2K6", 2006);
	public static final Version FIN_2K7 = new Version("FIN_2K7", 2007);
	public static final Version FIN_2K8 = new Version("FIN_2K8", 2008);

	private static final Version[] ALL = { FIN_2K, FIN_2K1, FIN_2K2, FIN_2K3,
			FIN_2K4, FIN_2K5, FIN_2K6, FIN_2K7, FIN_2K8 };

	private final String name;
	private final int value;

	private Version(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** True where this version is the same as or later than the other. */
	public boolean GE(Version other) {
		return value >= other.value;
	}

	/** True where this version is earlier than the other. */
	public boolean LT(Version other) {
		return value < other.value;
	}

	/** The version of the given name, or null. */
	public static Version forName(String name) {
		for (int i = 0; i < ALL.length; i++)
			if (ALL[i].name.equals(name))
				return ALL[i];
		return null;
	}

	public String toString() {
		return name;
	}
}
