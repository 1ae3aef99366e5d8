package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreRecordsTest {

	@Test
	public void compositeTimesCompareOverAllTheirIncis() {
		Pdk fx = new Pdk();
		for (short cmper = 1; cmper <= 3; cmper++) {
			for (short inci = 0; inci < 2; inci++) {
				CompositeTimeUpper upper = new CompositeTimeUpper(fx);
				// Only cmper 3 at inci 1 differs (2 instead of 3), so 1 and 2 match and 1 and 3 do
				// not.
				upper.setMain(0, (short) (cmper == 3 && inci == 1 ? 2 : 3));
				upper.setFraction(1, (short) 1);
				assertTrue(upper.create(cmper, inci));
			}
		}
		assertTrue(CompositeTimeUpper.allIncisEqual(fx, (short) 1, (short) 2));
		assertFalse(CompositeTimeUpper.allIncisEqual(fx, (short) 1, (short) 3));
		// a missing time signature is never equal, not even to another missing one
		assertFalse(CompositeTimeUpper.allIncisEqual(fx, (short) 7, (short) 8));

		CompositeTimeUpper.deleteAllIncis(fx, (short) 2);
		assertFalse(new CompositeTimeUpper(fx).load((short) 2, (short) 0));
		// Once deleted, cmper 2 compares like any missing time signature: never equal.
		assertFalse(CompositeTimeUpper.allIncisEqual(fx, (short) 1, (short) 2));
	}

	@Test
	public void durationsScaleWidthsToEdus() {
		// three units where two units make a quarter: a dotted quarter
		assertEquals(1536, Duration.getEdus(3, 2));
		// The 1536 above is 3 / 2 × 1024, a quarter being 1024 edus; a zero second argument yields
		// 0.
		assertEquals(0, Duration.getEdus(3, 0));
	}
}
