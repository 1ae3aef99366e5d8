/*
 * Stem adjustments stored under the ED_CUSTOM_STEM_MODS_UP tag.
 */
package com.talvovia.finaletools;

final class CustomStemModsUp extends CustomStemMods {

	public CustomStemModsUp(Pdk fx) {
		super(fx, Extag.ED_CUSTOM_STEM_MODS_UP);
	}

}
