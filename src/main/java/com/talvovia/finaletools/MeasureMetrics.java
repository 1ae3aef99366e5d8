package com.talvovia.finaletools;

/**
 * The layout metrics of a measure on a staff, as the host's engraving
 * reports them (filled by Pdk.getTgfEntryMetrics()). Positions are in
 * EVPUs before the page and system reductions, y rising up the page.
 * computeReductions() derives the scaling factors from the percents.
 */
final class MeasureMetrics {

	/** The right edge of the measure's frame. */
	private int fipRight = 0;
	/** The top of the measure's frame. */
	private int fipTop = 0;
	/** The top staff line. */
	private int fipTopStaffLine = 0;
	/** The bottom staff line. */
	private int fipBottom = 0;
	/** The width the engraving gave the measure (0: not laid out). */
	private int meWidth = 0;
	/** The width a backward repeat bar adds at the right. */
	private int backRepWidth = 0;
	/** The measure's horizontal stretch of its beat chart, in hundredths of a percent. */
	private int horzPercent = 10000;
	/** The page's reduction, in percent. */
	private int pagePercent = 100;
	/** The system's reduction, in percent. */
	private int systemPercent = 100;
	/** The staff's size, in percent of the system's staff size. */
	private int staffPercent = 100;

	private double xReduction = 0.0;
	private double yReduction = 0.0;
	private double adjustX = 1.0;
	private double adjustY = 1.0;
	private boolean useAdjustX = false;
	private boolean useAdjustY = false;

	/**
	 * @param fx the document whose layout the metrics describe
	 */
	public MeasureMetrics(Pdk fx) {
	}

	/**
	 * Derives the scaling factors: the reductions turn unscaled positions
	 * into page positions (page and system reduction), and the adjustments
	 * turn the staff's positions into those of a full-size staff.
	 */
	public void computeReductions() {
		// The reductions multiply: a page at 50% and a system at 80% give 0.4. Until this runs,
		// both stay 0.0.
		xReduction = (pagePercent / 100.0) * (systemPercent / 100.0);
		yReduction = xReduction;
		// A staff at 75% gives an adjustment of 1.333; a size of 0 or less gives 1.0.
		if (staffPercent > 0) {
			adjustX = 100.0 / staffPercent;
		} else {
			adjustX = 1.0;
		}
		adjustY = adjustX;
		// Adjustments apply only to a staff that is not at full size.
		useAdjustX = staffPercent > 0 && staffPercent != 100;
		useAdjustY = useAdjustX;
	}

	public int getFipRight() {
		return fipRight;
	}

	public int getFipTop() {
		return fipTop;
	}

	public int getFipTopStaffLine() {
		return fipTopStaffLine;
	}

	public int getFipBottom() {
		return fipBottom;
	}

	public int getMeWidth() {
		return meWidth;
	}

	public int getBackRepWidth() {
		return backRepWidth;
	}

	public int getHorzPercent() {
		return horzPercent;
	}

	public double getXReduction() {
		return xReduction;
	}

	public double getYReduction() {
		return yReduction;
	}

	public double getAdjustX() {
		return adjustX;
	}

	public double getAdjustY() {
		return adjustY;
	}

	public boolean isUseAdjustX() {
		return useAdjustX;
	}

	public boolean isUseAdjustY() {
		return useAdjustY;
	}
}
