/*
 * Routes a live TV category click through ParentalGuard.checkCategoryAccess. It passes a runnable
 * that calls onCategorySelectedDirect, and null arguments make it a no-op.
 */
package com.dorvera.tv.ui.livetv;

import com.dorvera.tv.data.model.XtreamCategory;
import com.dorvera.tv.utils.ParentalGuard;

public class LiveTvParentalHelper {
    public static void onCategoryClicked(final LiveTVActivity activity, final XtreamCategory category) {
        if (activity == null || category == null) return;
        ParentalGuard.checkCategoryAccess(activity, category, new Runnable() {
            @Override
            public void run() {
                activity.onCategorySelectedDirect(category);
            }
        });
    }
}
