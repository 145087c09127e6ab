/*
 * Creates a warning behavior from a type name: only "common" yields a WarningCommon sized to width
 * and height, and any other name returns null, so callers must check the result.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;

public class WarningBehaviorFactory {
	public WarningBehaviorFactory() {
		
	}

	public static WarningBehavior createWarningBehavior(String languageType, 
														Context context, 
														int width,
														int height) {
		if (languageType.equals("common")) {
			return new WarningCommon(context, width, height);
		}
		else
			return null;
	}
}
