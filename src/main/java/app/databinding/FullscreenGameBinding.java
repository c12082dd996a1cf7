/*
 * Wraps the activity_fullscreen_game layout, whose root is a CoordinatorLayout with no required
 * children, so bind performs no id lookups.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.galteren.app.R;

public final class FullscreenGameBinding {
  public final CoordinatorLayout coordinatorLayout;

  private final CoordinatorLayout rootView;

  private FullscreenGameBinding(CoordinatorLayout rootView,
      CoordinatorLayout coordinatorLayout) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
  }

  /**
   * A null root is rejected explicitly because no child lookup would catch it. A root that is not
   * a CoordinatorLayout fails the cast with ClassCastException. coordinatorLayout and rootView end
   * up as the same object.
   */
  public static FullscreenGameBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

    return new FullscreenGameBinding((CoordinatorLayout) rootView, coordinatorLayout);
  }

  public static FullscreenGameBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FullscreenGameBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_fullscreen_game, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
