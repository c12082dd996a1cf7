/*
 * Binds the activity_new_setting layout: a CoordinatorLayout root with an app bar and toolbar, a
 * search bar card holding a magnifier icon and hint text, a frame container and a recycler view.
 * inflate creates the root detached, attaches it only when asked, then hands it to bind. bind
 * resolves seven ids in a fixed order under the root and either returns a binding whose fields are
 * all non-null or throws, naming the first absent id.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.galteren.app.R;


public final class SettingBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Bound from the appbar_layout id, not an id named appBar.
   */
  @NonNull
  public final AppBarLayout appBar;

  /**
   * A FrameLayout child looked up by id, distinct from the CoordinatorLayout root.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView searchHint;

  @NonNull
  public final ImageView searchMagIcon;

  @NonNull
  public final CardView settingsSearchBar;

  @NonNull
  public final Toolbar toolbar;

  private SettingBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull FrameLayout container, @NonNull RecyclerView recyclerView,
      @NonNull TextView searchHint, @NonNull ImageView searchMagIcon,
      @NonNull CardView settingsSearchBar, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.container = container;
    this.recyclerView = recyclerView;
    this.searchHint = searchHint;
    this.searchMagIcon = searchMagIcon;
    this.settingsSearchBar = settingsSearchBar;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when a parent is passed; here the parent only informs layout params.
    View root = inflater.inflate(R.layout.activity_new_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order; if both the app bar and the toolbar are absent, the message
      // names appbar_layout.
      id = R.id.appbar_layout;
      AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_hint;
      TextView searchHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (searchHint == null) {
        break missingId;
      }

      id = R.id.search_mag_icon;
      // searchMagIcon and searchHint are looked up from the root like the rest, not from inside
      // settingsSearchBar.
      ImageView searchMagIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (searchMagIcon == null) {
        break missingId;
      }

      id = R.id.settings_search_bar;
      CardView settingsSearchBar = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (settingsSearchBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast requires a CoordinatorLayout; another root type throws ClassCastException
      // after all lookups succeeded.
      return new SettingBinding((CoordinatorLayout) rootView, appBar, container, recyclerView,
          searchHint, searchMagIcon, settingsSearchBar, toolbar);
    }
    // getResourceName yields the full name of the id, so the exception text identifies the view by
    // its XML id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
