/*
 * Binds activity_master: a FrameLayout root with a background ImageView, a content frame and a
 * status bar overlay frame, all three required. inflate builds the tree and bind resolves the
 * three children by id in that order. bind throws NullPointerException naming the first child that
 * is missing.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galteren.app.R;

public final class MasterBinding {
  public final ImageView backgroundFrame;

  public final FrameLayout contentFrame;

  private final FrameLayout rootView;

  public final FrameLayout statusBarOverlay;

  private MasterBinding(FrameLayout rootView, ImageView backgroundFrame,
      FrameLayout contentFrame, FrameLayout statusBarOverlay) {
    this.rootView = rootView;
    this.backgroundFrame = backgroundFrame;
    this.contentFrame = contentFrame;
    this.statusBarOverlay = statusBarOverlay;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * id is set before each lookup, so a break out of the labelled block leaves it on the missing
   * view. For example, with backgroundFrame present and contentFrame absent, the message names
   * contentFrame and statusBarOverlay is never looked up. A root that is not a FrameLayout fails
   * the final cast.
   */
  public static MasterBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.backgroundFrame;
      ImageView backgroundFrame = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (backgroundFrame == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.statusBarOverlay;
      FrameLayout statusBarOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (statusBarOverlay == null) {
        break missingId;
      }

      return new MasterBinding((FrameLayout) rootView, backgroundFrame, contentFrame,
          statusBarOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static MasterBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MasterBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated with attachToRoot false, so parent only supplies layout params. addView
    // attaches it afterwards only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_master, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
