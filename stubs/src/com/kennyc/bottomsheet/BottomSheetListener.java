// Stand-in for the BottomSheet library (com.kennyc.bottomsheet), which is not served here: only the members this app calls.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

/** Told when a {@link BottomSheet} shows, when one of its items is chosen and when it goes away. */
public interface BottomSheetListener {
    void onSheetShown(BottomSheet sheet);

    void onSheetItemSelected(BottomSheet sheet, MenuItem item);

    /** dismissEvent is one of the BottomSheet.DISMISS_* values. */
    void onSheetDismissed(BottomSheet sheet, int dismissEvent);
}
