/*
 * Binds the activity_profile layout: a LinearLayout root with a toolbar, its container and a main
 * frame. inflate builds the tree detached and attaches it only on request; bind resolves the three
 * ids and throws, naming the first missing one.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.galteren.app.R;


public final class ProfileBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by id under the root, like every public field here; none of them is the root itself.
   */
  @NonNull
  public final FrameLayout mainFrame;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout toolbarContainer;

  private ProfileBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout mainFrame,
      @NonNull Toolbar toolbar, @NonNull FrameLayout toolbarContainer) {
    this.rootView = rootView;
    this.mainFrame = mainFrame;
    this.toolbar = toolbar;
    this.toolbarContainer = toolbarContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when attachToParent is true, addView does it and requires parent
    // to be non-null.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup breaks to the throw on null; the return runs only when mainFrame, toolbar and
    // toolbarContainer were all found.
    missingId: {
      id = R.id.mainFrame;
      FrameLayout mainFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainFrame == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_container;
      FrameLayout toolbarContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }

      // Casting the root requires a LinearLayout; any other root type throws ClassCastException.
      return new ProfileBinding((LinearLayout) rootView, mainFrame, toolbar, toolbarContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
