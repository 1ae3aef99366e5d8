/*
 * Holds two slots of a composite time value, each a main and a fraction short plus a chainstart
 * flag, for one record stored under OT_COMPOSITE_TIME_UPPER. The indexed accessors map index 0 and
 * 1 onto the paired fields. The static helpers walk stored records by increasing inci, calling
 * load until it fails. One helper compares two cmpers record by record, and the other deletes
 * every record of one cmper.
 */
package com.talvovia.finaletools;

final class CompositeTimeUpper extends Other {

	private short	main1				= 0;
	private short	fraction1			= 0;
	private boolean	chainstart1			= false;
	private short	main2				= 0;
	private short	fraction2			= 0;
	private boolean	chainstart2			= false;

	public CompositeTimeUpper(Pdk fx) {
		super(fx, Extag.OT_COMPOSITE_TIME_UPPER);
	}

	/**
	 * Indexes other than 0 or 1 read as 0 (false for chainstart), and the matching setters ignore
	 * them, so an out-of-range index never raises an error.
	 */
	public short getMain(int i) {
		switch (i) {
		case 0:
			return main1;
		case 1:
			return main2;
		default:
			return 0;
		}
	}

	public void setMain(int i, short main) {
		switch (i) {
		case 0:
			this.main1 = main;
			break;
		case 1:
			this.main2 = main;
			break;
		default:
			break;
		}
	}

	public short getFraction(int i) {
		switch (i) {
		case 0:
			return fraction1;
		case 1:
			return fraction2;
		default:
			return 0;
		}
	}

	public void setFraction(int i, short fraction) {
		switch (i) {
		case 0:
			this.fraction1 = fraction;
			break;
		case 1:
			this.fraction2 = fraction;
			break;
		default:
			break;
		}
	}

	public boolean isChainstart(int i) {
		switch (i) {
		case 0:
			return chainstart1;
		case 1:
			return chainstart2;
		default:
			return false;
		}
	}

	public void setChainstart(int i, boolean chainstart) {
		switch (i) {
		case 0:
			this.chainstart1 = chainstart;
			break;
		case 1:
			this.chainstart2 = chainstart;
			break;
		default:
			break;
		}
	}

	/**
	 * Compares only the six slot fields and does not call super.equals. Two records loaded under
	 * different cmpers therefore compare equal when their slots match, which allIncisEqual depends
	 * on.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final CompositeTimeUpper compositeTimeUpper = (CompositeTimeUpper) o;

		if (chainstart1 != compositeTimeUpper.chainstart1) return false;
		if (chainstart2 != compositeTimeUpper.chainstart2) return false;
		if (fraction1 != compositeTimeUpper.fraction1) return false;
		if (fraction2 != compositeTimeUpper.fraction2) return false;
		if (main1 != compositeTimeUpper.main1) return false;
		if (main2 != compositeTimeUpper.main2) return false;

		return true;
	}

	/**
	 * Folds the same six fields that equals uses with a multiplier of 31, so equal objects hash
	 * alike. For example, main1=2 and fraction1=1 give 31*2+1=63 before chainstart1 is folded in.
	 */
	public int hashCode() {
		int result;
		result = main1;
		result = 31 * result + fraction1;
		result = 31 * result + (chainstart1 ? 1 : 0);
		result = 31 * result + main2;
		result = 31 * result + fraction2;
		result = 31 * result + (chainstart2 ? 1 : 0);
		return result;
	}

	/**
	 * Returns true if the given compositeTimeUppers are the same for all possible values of inci.
	 */
	public static boolean allIncisEqual(Pdk fx, short cmper, short cmper2) {
		try {
			// The two instances are reused for every inci, and each load overwrites their slot
			// fields.
			CompositeTimeUpper compositeTimeUpper = new CompositeTimeUpper(fx);
			CompositeTimeUpper that = new CompositeTimeUpper(fx);
			for (short i = 0; i <= Short.MAX_VALUE; i++) {
				final boolean loaded1 = compositeTimeUpper.load(cmper, i);
				final boolean loaded2 = that.load(cmper2, i);
				// If only one side loads, the two cmpers hold different record counts and the
				// result is false. If neither loads at inci 0, no records exist and the result is
				// also false. For example, two cmpers with three matching records each both fail
				// at i=3 and give true.
				if (!loaded1 || !loaded2) {
					//We want to return true only if we succeeded in loading at least one inci
					return (!loaded1 && !loaded2) && (i > 0);
				}
				if (!compositeTimeUpper.equals(that)) return false;
				if (FinaleFromXml.flag != 0)
					break;
			}
			// Have to return false at some point -- make it at the end here
			return false;
		} catch (Exception e) {
			// Checked failures from load are rethrown wrapped in the unchecked
			// DoletRuntimeException, with the first message from strings.
			throw new DoletRuntimeException(e, strings[0]);
		}
	}

	/**
	 * Counts records by loading upward from inci 0 until a load fails. It then deletes them from
	 * the highest inci down to 0, reloading each one first so that delete acts on that record.
	 */
	public static void deleteAllIncis(Pdk fx, short cmper1) {
		int f = FinaleFromXml.flag;
		try {
			CompositeTimeUpper ct = new CompositeTimeUpper(fx);
			short i = 0;
			while (ct.load(cmper1, i)) {
				i++;
				if (f != 0) {
					break;
				}
			}
			while (true) {
				// With no records, i is still 0 and the method returns without deleting anything.
				if (i <= 0)
					return;
				ct.load(cmper1, --i);
				ct.delete();
				if (f != 0)
					break;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[1]);
		}
	}

	/**
	 * Messages for the two wrapped runtime exceptions, in the order the helpers above use them.
	 */
	private static String[] strings = { decode(""), decode("") };

	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(String s) {
		// Each char is XORed with one of five masks chosen by its index modulo 5, so running the
		// output through again restores the input. The result is interned.
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 47;
				break;
			case 1:
				mask = 54;
				break;
			case 2:
				mask = 119;
				break;
			case 3:
				mask = 45;
				break;
			default:
				mask = 83;
				break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}

}
