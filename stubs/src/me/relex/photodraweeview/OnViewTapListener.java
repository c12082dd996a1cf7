// Stand-in for the PhotoDraweeView library (me.relex.photodraweeview), which is not served here: only the members this app calls.
package me.relex.photodraweeview;

import android.view.View;

/** Told of a single tap on a {@link PhotoDraweeView}, at view coordinates x, y. */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
