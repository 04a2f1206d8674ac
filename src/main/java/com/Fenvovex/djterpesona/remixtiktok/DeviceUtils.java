/*
 * Reads two resource values, with no further logic, that let the grid choose its column layout.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Context;

/**
 * Screen facts for ColumnGridLayoutManager, from resources that a sw600dp qualifier changes.
 */
final class DeviceUtils {

	/**
	 * Static helpers only, so no instance can be created.
	 */
	private DeviceUtils() {
	}

	/**
	 * True on screens at least 600dp wide, whose grid adapts its column count to the width.
	 */
	static boolean hasAdaptiveLayout(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_layout);
	}

	/**
	 * Width in pixels at which the default column count gives the wanted column width.
	 */
	static int getReferenceWidth(Context context) {
		// getDimensionPixelSize rounds the dimension to whole pixels.
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
