/*
 * Binds the activity_vp_thread layout, rooted at a NonTouchableCoordinatorLayout, to an object
 * with ten required view fields. inflate produces the tree and defers to bind. bind checks nine
 * ids in sequence and assigns the root itself to coordinatorLayout. The first absent id ends the
 * walk through the labeled block and is reported in a NullPointerException that names it. The
 * constructor is private and called only from bind, so no instance holds a null field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.galteren.app.R;
import com.galteren.app.views.NonTouchableCoordinatorLayout;
import com.galteren.app.views.ViewPager;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class VpThreadBinding {
  @NonNull
  private final NonTouchableCoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout barLayout;

  @NonNull
  public final ImageView baseBackgroundImageView;

  /**
   * Not an id lookup: bind stores the root here, so this field and getRoot return the same view.
   */
  @NonNull
  public final NonTouchableCoordinatorLayout coordinatorLayout;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final LinearLayout pagerContainer;

  @NonNull
  public final MaterialProgressBar progressBar;

  @NonNull
  public final TabLayout tabHost;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  /**
   * This uses the project's com.galteren.app.views.ViewPager type, so the lookup's assignment
   * casts to that class and not to the androidx one.
   */
  @NonNull
  public final ViewPager viewPager;

  private VpThreadBinding(@NonNull NonTouchableCoordinatorLayout rootView,
      @NonNull AppBarLayout barLayout, @NonNull ImageView baseBackgroundImageView,
      @NonNull NonTouchableCoordinatorLayout coordinatorLayout, @NonNull LinearLayout bottomNav,
      @NonNull LinearLayout pagerContainer, @NonNull MaterialProgressBar progressBar,
      @NonNull TabLayout tabHost, @NonNull Toolbar toolbar, @NonNull TextView toolbarTitle,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.barLayout = barLayout;
    this.baseBackgroundImageView = baseBackgroundImageView;
    this.coordinatorLayout = coordinatorLayout;
    this.bottomNav = bottomNav;
    this.pagerContainer = pagerContainer;
    this.progressBar = progressBar;
    this.tabHost = tabHost;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.viewPager = viewPager;
  }

  @NonNull
  public NonTouchableCoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VpThreadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VpThreadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Supplying parent lets the inflater derive layout params without attaching, and addView
    // attaches only on request. parent must therefore be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_vp_thread, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VpThreadBinding bind(@NonNull View rootView) {
    // id always names the lookup under way, so the throw after the block reports exactly the view
    // whose search returned null.
    int id;
    missingId: {
      id = R.id.barLayout;
      AppBarLayout barLayout = ViewBindings.findChildViewById(rootView, id);
      if (barLayout == null) {
        break missingId;
      }

      id = R.id.baseBackgroundImageView;
      ImageView baseBackgroundImageView = ViewBindings.findChildViewById(rootView, id);
      if (baseBackgroundImageView == null) {
        break missingId;
      }

      // The cast sits between lookups. A root of another type throws ClassCastException here,
      // after barLayout and baseBackgroundImageView were found and before the remaining seven are
      // searched.
      NonTouchableCoordinatorLayout coordinatorLayout = (NonTouchableCoordinatorLayout) rootView;

      id = R.id.bottom_nav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.pagerContainer;
      LinearLayout pagerContainer = ViewBindings.findChildViewById(rootView, id);
      if (pagerContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      MaterialProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tabHost;
      TabLayout tabHost = ViewBindings.findChildViewById(rootView, id);
      if (tabHost == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // This is the last check. For example, if only viewPager is missing, the eight earlier
      // lookups succeed and the message names viewPager.
      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new VpThreadBinding((NonTouchableCoordinatorLayout) rootView, barLayout,
          baseBackgroundImageView, coordinatorLayout, bottomNav, pagerContainer, progressBar,
          tabHost, toolbar, toolbarTitle, viewPager);
    }
    // Only a break reaches this point. The resource name, of the form package:id/entry, identifies
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
