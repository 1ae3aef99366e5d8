package com.talvovia.finaletools;

/**
 * What the import of a measure remembers of the beam being read, to set the
 * stems of beams that cross between staves: where the beam started, on which
 * staff and with which stem, and the stem the notes shown on the other staff
 * take.
 */
final class InputCrossStem {

    /** The stem of the staff the voice belongs to, as the notes crossing from it see it. */
    private String baseStem = "";
    /** Index of the entry that started the beam, in its frame; -1 for none. */
    private short beamIndex = -1;
    /** Staff (within the part) on which the beam started. */
    private short beamStaff = -1;
    /** The stem of the entry that started the beam. */
    private String beamStem = "";
    /** Index of the last entry shown on another staff, in its frame; -1 for none. */
    private short crossStaffIndex = -1;
    /** Whether the beam has been found to cross staves. */
    private boolean crossed = false;

    public String getBaseStem() {
        return baseStem;
    }

    public void setBaseStem(String baseStem) {
        this.baseStem = baseStem;
    }

    /**
     * -1 means no beam has started or no entry has crossed. The class has no reset, so each field
     * must be set back through its setter.
     */
    public short getBeamIndex() {
        return beamIndex;
    }

    public void setBeamIndex(short beamIndex) {
        this.beamIndex = beamIndex;
    }

    public short getBeamStaff() {
        return beamStaff;
    }

    public void setBeamStaff(short beamStaff) {
        this.beamStaff = beamStaff;
    }

    public String getBeamStem() {
        return beamStem;
    }

    public void setBeamStem(String beamStem) {
        this.beamStem = beamStem;
    }

    public short getCrossStaffIndex() {
        return crossStaffIndex;
    }

    public void setCrossStaffIndex(short crossStaffIndex) {
        this.crossStaffIndex = crossStaffIndex;
    }

    /**
     * This stays true until set false, since nothing here clears it when a beam ends.
     */
    public boolean isCrossed() {
        return crossed;
    }

    public void setCrossed(boolean crossed) {
        this.crossed = crossed;
    }
}
