/*
 * Binds the activity_shortcut layout: a CoordinatorLayout root holding a gallery recycler view, a
 * shortcut image and text field, a thread title, a hint, a progress container and a toolbar.
 * inflate builds the root detached, adds it to the parent when asked and passes it to bind. bind
 * looks up seven child ids in order and casts the root itself into shortcutLayout, so rootView and
 * shortcutLayout refer to the same view.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.galteren.app.R;
import com.galteren.app.views.EditText;
import com.galteren.app.views.GalleryRecyclerView;


public final class ShortcutBinding {
  /**
   * Private reference to the root; shortcutLayout holds the same object.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Typed as the app's own GalleryRecyclerView, so the layout must use that class under
   * gallery_view.
   */
  @NonNull
  public final GalleryRecyclerView galleryView;

  @NonNull
  public final ImageView imgShortcut;

  @NonNull
  public final CoordinatorLayout shortcutLayout;

  @NonNull
  public final TextView shortcutActivityHint;

  @NonNull
  public final LinearLayout shortcutActivityProgress;

  @NonNull
  public final TextView shortcutThreadTitleView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The app's own EditText type, imported from its views package, which shadows the platform
   * widget name throughout this class.
   */
  @NonNull
  public final EditText txtShortcut;

  private ShortcutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull GalleryRecyclerView galleryView, @NonNull ImageView imgShortcut,
      @NonNull CoordinatorLayout shortcutLayout, @NonNull TextView shortcutActivityHint,
      @NonNull LinearLayout shortcutActivityProgress, @NonNull TextView shortcutThreadTitleView,
      @NonNull Toolbar toolbar, @NonNull EditText txtShortcut) {
    this.rootView = rootView;
    this.galleryView = galleryView;
    this.imgShortcut = imgShortcut;
    this.shortcutLayout = shortcutLayout;
    this.shortcutActivityHint = shortcutActivityHint;
    this.shortcutActivityProgress = shortcutActivityProgress;
    this.shortcutThreadTitleView = shortcutThreadTitleView;
    this.toolbar = toolbar;
    this.txtShortcut = txtShortcut;
  }

  @NonNull
  public static ShortcutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShortcutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches; addView below does, and it needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_shortcut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShortcutBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the throw below reports the id that failed.
    int id;
    missingId: {
      id = R.id.gallery_view;
      GalleryRecyclerView galleryView = (GalleryRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (galleryView == null) {
        break missingId;
      }

      id = R.id.imgShortcut;
      ImageView imgShortcut = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imgShortcut == null) {
        break missingId;
      }

      // Cast without a lookup: a root that is not a CoordinatorLayout throws ClassCastException
      // here, after gallery_view and imgShortcut were already found.
      CoordinatorLayout shortcutLayout = (CoordinatorLayout) rootView;

      id = R.id.shortcutActivityHint;
      TextView shortcutActivityHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (shortcutActivityHint == null) {
        break missingId;
      }

      id = R.id.shortcutActivityProgress;
      LinearLayout shortcutActivityProgress = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (shortcutActivityProgress == null) {
        break missingId;
      }

      id = R.id.shortcutThreadTitleView;
      TextView shortcutThreadTitleView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (shortcutThreadTitleView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtShortcut;
      // The cast targets com.galteren.app.views.EditText, not android.widget.EditText. A plain
      // platform EditText under this id throws ClassCastException.
      EditText txtShortcut = (EditText) ViewBindings.findChildViewById(rootView, id);
      // Last check; passing it means all seven lookups found a view.
      if (txtShortcut == null) {
        break missingId;
      }

      // The root appears twice in the arguments, once as rootView and once as shortcutLayout.
      return new ShortcutBinding((CoordinatorLayout) rootView, galleryView, imgShortcut,
          shortcutLayout, shortcutActivityHint, shortcutActivityProgress, shortcutThreadTitleView,
          toolbar, txtShortcut);
    }
    // Only reached through a break, so id still holds the one that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
