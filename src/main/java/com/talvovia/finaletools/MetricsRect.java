package com.talvovia.finaletools;

/**
 * A rectangle of the host's layout metrics, in page units (EVPUs) with y
 * rising up the page: the top is the larger y.
 */
final class MetricsRect {

	private final double left;
	private final double top;
	private final double right;
	private final double bottom;

	MetricsRect(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public double getLeft() {
		return left;
	}

	public double getTop() {
		return top;
	}

	public double getBottom() {
		return bottom;
	}

	/**
	 * The midpoint of top and bottom. Because top is the larger y, top 100 and bottom 40 give 70.
	 */
	public double getVertCenter() {
		return (top + bottom) / 2.0;
	}
}
