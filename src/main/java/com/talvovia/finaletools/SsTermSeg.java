package com.talvovia.finaletools;

/**
 * One end of a smart shape (part of a smart shape record): where it is
 * attached, how far that end point is moved, and its control point
 * adjustment.
 */
final class SsTermSeg {

	/** Where an end of a smart shape is attached. */
	static final class EndPt {

		private short	inst		= 0;
		private short	meas		= 0;
		/** An EDU position in the measure, or an entry number for a shape attached to entries. */
		private int		eduOrEntry	= 0;

		public short getInst() {
			return inst;
		}

		public void setInst(short inst) {
			this.inst = inst;
		}

		public short getMeas() {
			return meas;
		}

		public void setMeas(short meas) {
			this.meas = meas;
		}

		public int getEduOrEntry() {
			return eduOrEntry;
		}

		public void setEduOrEntry(int eduOrEntry) {
			this.eduOrEntry = eduOrEntry;
		}
	}

	/** How far an end point of a smart shape is moved. */
	static final class EndPtAdj {

		private short	xoffset	= 0;
		private short	yoffset	= 0;
		private boolean	on		= false;

		public short getXoffset() {
			return xoffset;
		}

		public short getYoffset() {
			return yoffset;
		}

		public boolean isOn() {
			return on;
		}

		public void setOn(boolean on) {
			this.on = on;
		}
	}

	/**
	 * Made with the segment and final, so the getters never return null and callers change the
	 * parts in place.
	 */
	private final EndPt			endPt		= new EndPt();
	private final EndPtAdj		endPtAdj	= new EndPtAdj();
	private final SsCtlPtAdj	ctlPtAdj	= new SsCtlPtAdj();

	public EndPt getEndPt() {
		return endPt;
	}

	public EndPtAdj getEndPtAdj() {
		return endPtAdj;
	}

	public SsCtlPtAdj getCtlPtAdj() {
		return ctlPtAdj;
	}
}
