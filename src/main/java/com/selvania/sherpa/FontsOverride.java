package com.selvania.sherpa;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static typefaces (DEFAULT, SERIF, ...) with a font from the assets,
 * so views that use it draw with the app's font.
 */
public final class FontsOverride {
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		// The font is loaded before the field lookup, so a missing asset throws here and is not
		// logged.
		final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		try {
			// getDeclaredField needs the exact field name, such as "SERIF".
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			// A null target sets the static field, which changes it for every later user of
			// Typeface.
			staticField.set(null, regular);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			Log.e("FontsOverride", "Cannot replace " + staticTypefaceFieldName, e);
		}
	}
}
