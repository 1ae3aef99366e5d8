package com.talvovia.finaletools;

/** The document format versions, oldest first. */
final class Version {

	/**
	 * The values rise in file order, and GE and LT compare only these values. A later version
	 * needs a larger value.
	 */
	public static final Version FIN_2K = new Version("FIN_2K", 2000);
	public static final Version FIN_2K1 = new Version("FIN_2K1", 2001);
	public static final Version FIN_2K2 = new Version("FIN_2K2", 2002);
	public static final Version FIN_2K3 = new Version("FIN_2K3", 2003);
	public static final Version FIN_2K4 = new Version("FIN_2K4", 2004);
	public static final Version FIN_2K5 = new Version("FIN_2K5", 2005);
	public static final Version FIN_2K6 = new Version("FIN_2K6", 2006);
	public static final Version FIN_2K7 = new Version("FIN_2K7", 2007);
	public static final Version FIN_2K8 = new Version("FIN_2K8", 2008);

	private final String name;
	private final int value;

	/**
	 * Private, so the constants are the only instances.
	 */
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

	/**
	 * Gives the constant's name, not its value.
	 */
	public String toString() {
		return name;
	}
}
