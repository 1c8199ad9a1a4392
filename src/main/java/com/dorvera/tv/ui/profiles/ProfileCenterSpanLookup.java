/*
 * Grid span lookup for the profile picker: every item spans 2 columns, so three items fill a row
 * at span indices 0, 2 and 4, and the last incomplete row is shifted to sit in the middle; the
 * numColumns argument is not read.
 */
package com.dorvera.tv.ui.profiles;

import androidx.recyclerview.widget.GridLayoutManager;

public final class ProfileCenterSpanLookup extends GridLayoutManager.SpanSizeLookup {

    private final ProfileSelectAdapter adapter;

    public ProfileCenterSpanLookup(ProfileSelectAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        return 2;
    }

    @Override
    public int getSpanIndex(int position, int numColumns) {
        int itemCount = adapter.getItemCount();
        int fullRows = itemCount / 3;
        int remainder = itemCount % 3;
        int full = fullRows * 3;
        if (position < full) {
            return (position % 3) * 2;
        }
        // Centra la última fila incompleta
        if (remainder == 1) {
            return 2;
        }
        if (remainder == 2) {
            int second = position - full;
            // With two leftovers they start at 1 and 3, covering 1–4; e.g. 5 profiles: full = 3,
            // positions 3 and 4 give 0·2+1 = 1 and 1·2+1 = 3.
            return second * 2 + 1;
        }
        return (position % 3) * 2;
    }
}
