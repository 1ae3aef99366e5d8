package com.talvovia.finaletools;

/**
 * The staves of one system as the imported file lays them out: for each staff
 * (by its instrument number, index inst - 1) its size in percent and its
 * distance from the staff above, in EVPUs. A value of 0 is one the file has
 * not given.
 */
final class StaffSet {

    private short[] percents = new short[0];
    private short[] distances = new short[0];

    /** The highest staff (instrument number) the set holds values for. */
    public short getMaxInci() {
        // The array length, which is the highest index set plus one, and so the highest instrument
        // number.
        return (short)percents.length;
    }

    /** The size of a staff (index inst - 1) in percent; 0 where not given. */
    public short getStaffPercent(int index) {
        // Any index outside the arrays, negative included, reads as 0, the same as a value not
        // given.
        return index >= 0 && index < percents.length ? percents[index] : 0;
    }

    void setStaffPercent(int index, short percent) {
        // A negative index passes grow and then throws on the write.
        grow(index);
        percents[index] = percent;
    }

    /** The distance of a staff (index inst - 1) from the staff above, in EVPUs; 0 where not given. */
    public short getStaffDistance(int index) {
        return index >= 0 && index < distances.length ? distances[index] : 0;
    }

    void setStaffDistance(int index, short distance) {
        grow(index);
        distances[index] = distance;
    }

    /** Takes the values of a staff (index inst - 1) from another set where it has them. */
    void copyFrom(StaffSet other, int index) {
        // Only nonzero values are copied, so a 0 in other never clears a value here.
        if (other.getStaffPercent(index) != 0) {
            setStaffPercent(index, other.getStaffPercent(index));
        }
        if (other.getStaffDistance(index) != 0) {
            setStaffDistance(index, other.getStaffDistance(index));
        }
    }

    private void grow(int index) {
        // Both arrays grow together to index + 1, so checking percents covers distances. Setting
        // index 4 on an empty set gives length 5, with slots 0 to 3 at 0.
        if (index < percents.length) {
            return;
        }
        short[] p = new short[index + 1];
        short[] d = new short[index + 1];
        System.arraycopy(percents, 0, p, 0, percents.length);
        System.arraycopy(distances, 0, d, 0, distances.length);
        percents = p;
        distances = d;
    }
}
