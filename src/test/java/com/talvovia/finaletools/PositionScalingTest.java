/*
 * Checks how the page scaling, the staff system scaling and the evpu factor are worked out from
 * score settings, page specs and staff system specs in small text documents. compute() runs the
 * three static computations in order, and each test then reads Position's static getters, whose
 * values carry over between tests. The expected numbers show the rule: a value shared by every
 * page or every system is used, otherwise the score setting; the scaling percent is page × system
 * × 10000.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PositionScalingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Score-wide settings written into every test document; 80 and 50 come back as a page factor
	 * of 0.8 and a system factor of 0.5 where the specs disagree.
	 */
	private static final String[] SETTINGS = {
			"XOT_SETTINGS_39 0 0 scorePageScaling=80",
			"XOT_SETTINGS_93 0 0 scoreEvpuStaffHeight=96",
			"XOT_SETTINGS_76 0 0 scoreSystemScaling=50" };

	private Pdk document(String system2) throws IOException {
		File file = folder.newFile();
		StringBuilder sb = new StringBuilder("VERSION FIN_2K8\n");
		for (String line : SETTINGS)
			sb.append(line).append('\n');
		// Every document has staff system 1 at staff height 72 and 100 percent; the second system
		// line decides whether the systems agree.
		sb.append("OT_STAFF_SYSTEM_SPEC_2001 1 0 staffHeight=72 percent=100\n");
		sb.append(system2).append('\n');
		FileOutputStream out = new FileOutputStream(file);
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		return Pdk.open(file);
	}

	private static void compute(Pdk fx, Version version) {
		// The three calls run in this order and write Position's static state, so every test calls
		// compute before reading any factor.
		PageSpec.computeAll(fx);
		StaffSystemSpec.computeAll(fx, version);
		Position.computeOriginalEvpuFactor(fx, version);
	}

	@Test
	public void scoreSettingsScaleWhereSystemsDiffer() throws Exception {
		compute(document("OT_STAFF_SYSTEM_SPEC_2001 2 0 staffHeight=72 percent=75"), Version.FIN_2K8);
		assertEquals(0.8, Position.getPageScalingFactor(), 1e-9);
		assertEquals(0.5, Position.getSystemScalingFactor(), 1e-9);
		// 0.8 × 0.5 = 0.4, which gives 4000 as a percent (× 10000) and 1.2 as the evpu factor (×
		// 3).
		assertEquals(1.2, Position.getEvpuFactor(), 1e-9);
		assertEquals(4000, Position.getScalingPercent());
		assertEquals(12, Position.getEvpuSpace());
		Position.setPageScalingFactor(0.4);
		// Changing the page factor alone changes the percent: 0.4 × 0.5 = 0.2, so 2000.
		assertEquals(2000, Position.getScalingPercent());
	}

	@Test
	public void systemsThatAgreeScaleOverTheScoreSettings() throws Exception {
		compute(document("OT_STAFF_SYSTEM_SPEC_2001 2 0 staffHeight=72 percent=100"), Version.FIN_2K8);
		// Both systems at 72 and 100 percent agree, giving 72 ÷ 96 = 0.75; then 0.8 × 0.75 = 0.6
		// gives 1.8 and 6000.
		assertEquals(0.75, Position.getSystemScalingFactor(), 1e-9);
		assertEquals(1.8, Position.getEvpuFactor(), 1e-9);
		assertEquals(6000, Position.getScalingPercent());
	}

	@Test
	public void documentsBefore2002HaveOnlyPageScaling() throws Exception {
		compute(document("OT_STAFF_SYSTEM_SPEC 2 0 staffHeight=72 percent=100"), Version.FIN_2K1);
		assertEquals(0.8, Position.getPageScalingFactor(), 1e-9);
		// With FIN_2K1 no system factor enters: 0.8 alone gives 2.4 and 8000.
		assertEquals(2.4, Position.getEvpuFactor(), 1e-9);
		assertEquals(8000, Position.getScalingPercent());
	}

	@Test
	public void pagesThatAgreeScaleOverTheScoreSettings() throws Exception {
		compute(document("OT_PAGE_SPEC 1 0 percent=50\nOT_PAGE_SPEC 2 0 percent=50"), Version.FIN_2K8);
		assertEquals(0.5, Position.getPageScalingFactor(), 1e-9);
		compute(document("OT_PAGE_SPEC 1 0 percent=50\nOT_PAGE_SPEC 2 0 percent=100"), Version.FIN_2K8);
		// Pages at 50 and 100 disagree, so the score's 80 is used.
		assertEquals(0.8, Position.getPageScalingFactor(), 1e-9);
	}

	@Test
	public void withoutPageSettingsThePageIsNotScaled() throws Exception {
		compute(new Pdk(), Version.FIN_2K8);
		// An empty Pdk has neither settings nor page specs, and the factor stays 1.0.
		assertEquals(1.0, Position.getPageScalingFactor(), 1e-9);
	}
}
