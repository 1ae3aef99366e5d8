/*
 * Stem adjustments stored under the ED_CUSTOM_STEM_MODS_DOWN tag.
 */
package com.talvovia.finaletools;

final class CustomStemModsDown extends CustomStemMods {

	public CustomStemModsDown(Pdk fx) {
		super(fx, Extag.ED_CUSTOM_STEM_MODS_DOWN);
	}

}
