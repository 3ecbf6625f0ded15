/*
 * Reads display facts from the context's resources. useAdaptiveColumns returns a boolean resource,
 * which can take different values per resource qualifier such as screen size.
 */
package com.zenleren.classic_country_music_app;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
