package com.talvovia.finaletools;

import java.util.Map;
import java.util.TreeMap;

/**
 * A measure's beat chart: where the music's positions lie across the
 * measure. Each element (the record of measure cmper at an inci) pairs a
 * position in EDUs from the measure's start with its horizontal position in
 * EVPUs; loadChart() gathers a measure's elements for closestEdu() and
 * closestEvpuFromEdu().
 */
final class BeatChart extends Other {

  /** Position of the element from the measure's start, in EDUs. */
  private int edu = 0;
  /** Horizontal position of the element from the measure's start, in EVPUs. */
  private int evpu = 0;

  /** The measure's elements loaded by loadChart(): EVPUs by EDUs; not part of the record. */
  private final TreeMap<Integer, Integer> chart = new TreeMap<Integer, Integer>();

  public BeatChart(final Pdk fx) {
    super(fx, Extag.OT_BEAT_CHART_ELEMENT);
  }


  /** Loads all elements of a measure's chart; false where it has none. */
  public boolean loadChart(final short measure) {
    // Cleared first so that a reload never keeps the elements of a measure loaded before.
    this.chart.clear();
    // Elements are read from inci 0 up to the first that fails to load, so a gap ends the chart;
    // where two share an EDU, the later one's EVPU replaces the earlier one's.
    for (short inci = 0; load(measure, inci); ++inci)
      this.chart.put(Integer.valueOf(this.edu), Integer.valueOf(this.evpu));
    return !this.chart.isEmpty();
  }

  /**
   * The EDU position of the chart's element nearest to a position (the
   * earlier of two equally near); the position itself for an empty chart.
   */
  public int closestEdu(final int position) {
    final Integer below = this.chart.floorKey(Integer.valueOf(position));
    final Integer above = this.chart.ceilingKey(Integer.valueOf(position));
    // Only where the chart is empty are both neighbours null.
    if (below == null && above == null)
      return position;
    if (below == null)
      return above.intValue();
    if (above == null)
      return below.intValue();
    // A tie goes to the earlier element: with elements at 0 and 480, position 240 gives 0, since
    // 240 <= 240.
    return position - below.intValue() <= above.intValue() - position
        ? below.intValue() : above.intValue();
  }

  /**
   * The EVPU position of an EDU position: interpolated between the chart's
   * elements on either side, that of the nearest element outside them; 0 for
   * an empty chart.
   */
  public int closestEvpuFromEdu(final int position) {
    final Map.Entry<Integer, Integer> below = this.chart.floorEntry(Integer.valueOf(position));
    final Map.Entry<Integer, Integer> above = this.chart.ceilingEntry(Integer.valueOf(position));
    if (below == null && above == null)
      return 0;
    if (below == null)
      return above.getValue().intValue();
    // Where the position is an element's own EDU, floor and ceiling are that same entry; returning
    // here also keeps the division below from dividing by zero.
    if (above == null || below.getKey().intValue() == above.getKey().intValue())
      return below.getValue().intValue();
    final int eduFrom = below.getKey().intValue();
    final int eduTo = above.getKey().intValue();
    final int evpuFrom = below.getValue().intValue();
    final int evpuTo = above.getValue().intValue();
    // Elements 0 to 0 and 960 to 200 give position 480 the EVPU 0 + 200 * 480 / 960 = 100; the
    // product is taken in double so that it cannot overflow an int.
    return (int)Math.round(evpuFrom
        + (double)(evpuTo - evpuFrom) * (position - eduFrom) / (eduTo - eduFrom));
  }
}
