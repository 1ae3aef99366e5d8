package com.talvovia.finaletools;

/**
 * A staff system: its place on the page (margins from the page's margins, in
 * EVPUs), its staff height and its scaling, and the measures it carries. The
 * record of system number cmper.
 */
final class StaffSystemSpec extends OtherNoInci {

	/** Distance of the system's top from the page's top margin, in EVPUs (negative: down). */
	private short top = 0;
	/** Distance of the system's left edge from the page's left margin, in EVPUs. */
	private short left = 0;
	/** Distance of the system's right edge from the page's right margin, in EVPUs. */
	private short right = 0;
	/** Height of the system's staves, in EVPUs (96 for a standard staff). */
	private short staffHeight = 0;
	/** Scaling of the system, in percent of full size. */
	private short percent = 0;
	private short flag = 0;
	/** The first measure of the system, and the measure after its last. */
	private short startMeas = 0;
	private short endMeas = 0;

	/** Staff height shared by all systems of the document, or 0 where they differ. */
	private static short allEvpuStaffHeight = 0;
	/** Scaling shared by all systems of the document, or 0 where they differ. */
	private static short allPercent = 0;

	public StaffSystemSpec(final Pdk fx, final Version version) {
		// From FIN_2K1 on, the 2001 tag is read; earlier files use the older tag.
		super(fx, version.GE(Version.FIN_2K1) ? Extag.OT_STAFF_SYSTEM_SPEC_2001
				: Extag.OT_STAFF_SYSTEM_SPEC, version);
	}

	public short getTop() {
		return top;
	}

	public short getLeft() {
		return left;
	}

	public short getRight() {
		return right;
	}

	public void setTop(short top) {
		this.top = top;
	}

	public void setLeft(short left) {
		this.left = left;
	}

	public void setRight(short right) {
		this.right = right;
	}

	public void setStaffHeight(short staffHeight) {
		this.staffHeight = staffHeight;
	}

	public void setPercent(short percent) {
		this.percent = percent;
	}

	public short getStartMeas() {
		return startMeas;
	}

	public void setStartMeas(short startMeas) {
		this.startMeas = startMeas;
	}

	public short getEndMeas() {
		return endMeas;
	}

	public void setEndMeas(short endMeas) {
		this.endMeas = endMeas;
	}

	public boolean isInstList() {
		return (flag & StaffSystemSpec$Flags.INST_LIST) != 0;
	}

	/**
	 * Finds the staff height and scaling that all systems of a document share,
	 * for {@link #getAllEvpuStaffHeight()} and {@link #getAllPercent()}: each is
	 * 0 where the systems differ in it or the document has no system.
	 */
	public static void computeAll(final Pdk fx, final Version version) {
		// One record object is reused for the whole walk.
		final StaffSystemSpec system = new StaffSystemSpec(fx, version);
		short height = 0;
		short percent = 0;
		boolean any = false;
		short cmper = 0;
		// cmper carries the last record read into the next call.
		while (system.next(cmper)) {
			cmper = system.getCmper();
			// The first system sets the values to match. Once a value drops to 0 it stays 0:
			// heights 96, 80, 96 give 0.
			if (!any) {
				height = system.staffHeight;
				percent = system.percent;
				any = true;
			}
			if (system.staffHeight != height)
				height = 0;
			if (system.percent != percent)
				percent = 0;
		}
		allEvpuStaffHeight = height;
		allPercent = percent;
	}

	/** Staff height shared by all systems (see {@link #computeAll}), or 0. */
	public static short getAllEvpuStaffHeight() {
		return allEvpuStaffHeight;
	}

	/** Scaling shared by all systems (see {@link #computeAll}), or 0. */
	public static short getAllPercent() {
		return allPercent;
	}
}
