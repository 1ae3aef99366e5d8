/*
 * Base type for stored records keyed by two cmpers and an inci, which carries the tag and format
 * version the Pdk stores them under. Each storage method passes the object itself to fx, which
 * reads or fills it. previous and next use the same loadDetail call as load, but pass a direction
 * of -1 or 1 where load passes 0.
 */
package com.talvovia.finaletools;

/** Base class for a Finale music data format detail. */
abstract class Detail {

	/** A key identifying this detail. */
	private short		cmper1		= 0;
	private short		cmper2		= 0;
	private short		inci		= 0;

	private final Version	version;
	private final Extag			tag;
	private final Pdk			fx;
	/**
	 * Integer forms of the tag and version are cached once at construction.
	 */
	private final int			tagValue;
	private int			versionValue;

	public Detail(Pdk fx, Extag tag) {
		this.fx = fx;
		this.tag = tag;
		tagValue = tag.getValue();
		// Without a version argument, the record defaults to FIN_2K.
		version = Version.FIN_2K;
		versionValue = version.getValue();
	}

	public Detail(Pdk fx, Extag tag, Version version) {
		this.fx = fx;
		this.tag = tag;
		tagValue = tag.getValue();
		this.version = version;
		versionValue = this.version.getValue();
	}

	//----------------------------------------------------------------
	//	copy ctor
	//----------------------------------------------------------------

	public Detail(Detail d) {
		// Copies the key, tag, version and store handle, so the copy refers to the same Pdk as the
		// original.
		cmper1 = d.cmper1;
		cmper2 = d.cmper2;
		inci = d.inci;
		version = d.version;
		tag = d.tag;
		fx = d.fx;
		tagValue = d.tagValue;
		versionValue = d.versionValue;
	}

	//----------------------------------------------------------------
	//	getters
	//----------------------------------------------------------------

	public final short getCmper1() {
		return cmper1;
	}

	public final short getCmper2() {
		return cmper2;
	}

	public final short getInci() {
		return inci;
	}

	public final Version getVersion() {
		return version;
	}

	//----------------------------------------------------------------
	//	storage operations
	//----------------------------------------------------------------

	boolean create(short cmper1, short cmper2, short inci) {
		// The key is passed to fx as given; the stored fields are changed only through fx.
		return fx.createDetail(this, cmper1, cmper2, inci);
	}

	boolean load(short cmper1, short cmper2, short inci) {
		return fx.loadDetail(this, cmper1, cmper2, inci, 0);
	}

	boolean save() {
		return fx.saveDetail(this);
	}

	boolean delete() {
		return fx.deleteDetail(this);
	}

	boolean previous(short cmper1, short cmper2, short inci) {
		// Same call as load but with direction -1; which neighbouring record is reached is decided
		// by fx.loadDetail.
		return fx.loadDetail(this, cmper1, cmper2, inci, -1);
	}

	boolean next(short cmper1, short cmper2, short inci) {
		return fx.loadDetail(this, cmper1, cmper2, inci, 1);
	}

	public String toString() {
		// Joins the tag code, an opening parenthesis, cmper1, a comma and cmper2, then the text
		// constant and the inci.
		return tag.getCode() + "(" + Integer.toString(cmper1) + "," + Integer.toString(cmper2) + text + Integer.toString(inci);
	}

	private static String text = decode("");

	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(String s) {
		// Each char is XORed with a mask chosen by its index modulo 5, then the string is
		// interned.
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 103;
				break;
			case 1:
				mask = 80;
				break;
			case 2:
				mask = 92;
				break;
			case 3:
				mask = 79;
				break;
			default:
				mask = 2;
				break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}

}
