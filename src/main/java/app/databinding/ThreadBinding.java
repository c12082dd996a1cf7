/*
 * Binds the activity_thread layout, whose root is the project's DrawerLayout, to one object with
 * 33 public view fields. Of those fields, 32 are found by id and drawerLayout is the root itself.
 * inflate creates the tree, optionally attaches it to a parent, and passes it to bind. bind is the
 * only caller of the private constructor, so every instance has all fields set. bind walks the ids
 * in a fixed sequence using one id variable and one labeled block; the first lookup that returns
 * null breaks out, and the code after the block turns that id into its resource name and throws.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.galteren.app.R;
import com.galteren.app.views.DrawerLayout;
import com.galteren.app.views.NonTouchableCoordinatorLayout;
import com.galteren.app.views.PullToRefreshPlaceHolderView;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class ThreadBinding {
  /**
   * This is the same object as the drawerLayout field, because bind passes the root for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarLayout barLayout;

  @NonNull
  public final ImageView baseBackgroundImageView;

  @NonNull
  public final NonTouchableCoordinatorLayout baseCoordinatorLayout;

  @NonNull
  public final LinearLayout bottomChildThreadCardContainer;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final Button btnF5;

  @NonNull
  public final TextView channel;

  /**
   * Not looked up by id: bind assigns the root view here, so this field and getRoot return one and
   * the same view.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TextView errTextView;

  @NonNull
  public final LinearLayout navDislike;

  @NonNull
  public final ImageView navDislikeImage;

  @NonNull
  public final TextView navDislikeTxt;

  @NonNull
  public final TextView navDislikeTxtDesc;

  @NonNull
  public final LinearLayout navLike;

  @NonNull
  public final ImageView navLikeImage;

  @NonNull
  public final TextView navLikeTxt;

  @NonNull
  public final TextView navLikeTxtDesc;

  @NonNull
  public final LinearLayout navPin;

  @NonNull
  public final ImageView navPinImage;

  @NonNull
  public final TextView navPinTxt;

  @NonNull
  public final LinearLayout navTeleport;

  @NonNull
  public final ImageView navTeleportImage;

  @NonNull
  public final TextView navTeleportTxt;

  @NonNull
  public final LinearLayout pageDrawer;

  @NonNull
  public final RecyclerView pageList;

  @NonNull
  public final MaterialProgressBar progressBar;

  /**
   * pull2child and pull2refresh share a type but come from separate lookups under different ids.
   * Swapping the ids in bind would swap which view each field holds without any compile error.
   */
  @NonNull
  public final PullToRefreshPlaceHolderView pull2child;

  @NonNull
  public final PullToRefreshPlaceHolderView pull2refresh;

  @NonNull
  public final FrameLayout pull2refreshContainer;

  @NonNull
  public final LinearLayout retryLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final FrameLayout webViewContainer;

  /**
   * Only bind calls this, after every lookup has succeeded. The arguments are positional and many
   * share a type (several TextView, LinearLayout and ImageView), so a misordered call would still
   * compile but put views in the wrong fields.
   */
  private ThreadBinding(@NonNull DrawerLayout rootView, @NonNull AppBarLayout barLayout,
      @NonNull ImageView baseBackgroundImageView,
      @NonNull NonTouchableCoordinatorLayout baseCoordinatorLayout,
      @NonNull LinearLayout bottomChildThreadCardContainer, @NonNull LinearLayout bottomNav,
      @NonNull Button btnF5, @NonNull TextView channel, @NonNull DrawerLayout drawerLayout,
      @NonNull TextView errTextView, @NonNull LinearLayout navDislike,
      @NonNull ImageView navDislikeImage, @NonNull TextView navDislikeTxt,
      @NonNull TextView navDislikeTxtDesc, @NonNull LinearLayout navLike,
      @NonNull ImageView navLikeImage, @NonNull TextView navLikeTxt,
      @NonNull TextView navLikeTxtDesc, @NonNull LinearLayout navPin,
      @NonNull ImageView navPinImage, @NonNull TextView navPinTxt,
      @NonNull LinearLayout navTeleport, @NonNull ImageView navTeleportImage,
      @NonNull TextView navTeleportTxt, @NonNull LinearLayout pageDrawer,
      @NonNull RecyclerView pageList, @NonNull MaterialProgressBar progressBar,
      @NonNull PullToRefreshPlaceHolderView pull2child,
      @NonNull PullToRefreshPlaceHolderView pull2refresh,
      @NonNull FrameLayout pull2refreshContainer, @NonNull LinearLayout retryLayout,
      @NonNull Toolbar toolbar, @NonNull TextView toolbarTitle,
      @NonNull FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.barLayout = barLayout;
    this.baseBackgroundImageView = baseBackgroundImageView;
    this.baseCoordinatorLayout = baseCoordinatorLayout;
    this.bottomChildThreadCardContainer = bottomChildThreadCardContainer;
    this.bottomNav = bottomNav;
    this.btnF5 = btnF5;
    this.channel = channel;
    this.drawerLayout = drawerLayout;
    this.errTextView = errTextView;
    this.navDislike = navDislike;
    this.navDislikeImage = navDislikeImage;
    this.navDislikeTxt = navDislikeTxt;
    this.navDislikeTxtDesc = navDislikeTxtDesc;
    this.navLike = navLike;
    this.navLikeImage = navLikeImage;
    this.navLikeTxt = navLikeTxt;
    this.navLikeTxtDesc = navLikeTxtDesc;
    this.navPin = navPin;
    this.navPinImage = navPinImage;
    this.navPinTxt = navPinTxt;
    this.navTeleport = navTeleport;
    this.navTeleportImage = navTeleportImage;
    this.navTeleportTxt = navTeleportTxt;
    this.pageDrawer = pageDrawer;
    this.pageList = pageList;
    this.progressBar = progressBar;
    this.pull2child = pull2child;
    this.pull2refresh = pull2refresh;
    this.pull2refreshContainer = pull2refreshContainer;
    this.retryLayout = retryLayout;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.webViewContainer = webViewContainer;
  }

  /**
   * Returns the root that all lookups were made under; it is identical to drawerLayout.
   */
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThreadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThreadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent here only lets the inflater build layout params from it. The addView below
    // does the actual attaching, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_thread, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThreadBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. It is the only state read after the labeled block,
    // so each step must assign it before searching.
    int id;
    // Breaking out of this block skips the return and lands on the throw. The block can only end
    // with a return or a break, so the throw runs only for a missing view.
    missingId: {
      id = R.id.barLayout;
      // findChildViewById searches among the root's descendants. If a view has the right id but
      // the wrong class, the assignment throws ClassCastException rather than taking the
      // missing-id path.
      AppBarLayout barLayout = ViewBindings.findChildViewById(rootView, id);
      if (barLayout == null) {
        break missingId;
      }

      id = R.id.baseBackgroundImageView;
      ImageView baseBackgroundImageView = ViewBindings.findChildViewById(rootView, id);
      if (baseBackgroundImageView == null) {
        break missingId;
      }

      id = R.id.baseCoordinatorLayout;
      NonTouchableCoordinatorLayout baseCoordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (baseCoordinatorLayout == null) {
        break missingId;
      }

      id = R.id.bottom_child_thread_card_container;
      LinearLayout bottomChildThreadCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomChildThreadCardContainer == null) {
        break missingId;
      }

      // The snake_case resource id bottom_nav maps to the camelCase field bottomNav; the other ids
      // map to fields the same way.
      id = R.id.bottom_nav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btn_f5;
      Button btnF5 = ViewBindings.findChildViewById(rootView, id);
      if (btnF5 == null) {
        break missingId;
      }

      id = R.id.channel;
      TextView channel = ViewBindings.findChildViewById(rootView, id);
      if (channel == null) {
        break missingId;
      }

      // No lookup here, because the root is this view. id still holds R.id.channel, which is
      // harmless since errTextView reassigns it before any further break. A root that is not a
      // DrawerLayout throws ClassCastException here, before the remaining lookups run.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.errTextView;
      TextView errTextView = ViewBindings.findChildViewById(rootView, id);
      if (errTextView == null) {
        break missingId;
      }

      id = R.id.nav_dislike;
      LinearLayout navDislike = ViewBindings.findChildViewById(rootView, id);
      if (navDislike == null) {
        break missingId;
      }

      id = R.id.nav_dislikeImage;
      ImageView navDislikeImage = ViewBindings.findChildViewById(rootView, id);
      if (navDislikeImage == null) {
        break missingId;
      }

      id = R.id.nav_dislikeTxt;
      TextView navDislikeTxt = ViewBindings.findChildViewById(rootView, id);
      if (navDislikeTxt == null) {
        break missingId;
      }

      id = R.id.nav_dislikeTxt_desc;
      TextView navDislikeTxtDesc = ViewBindings.findChildViewById(rootView, id);
      if (navDislikeTxtDesc == null) {
        break missingId;
      }

      id = R.id.nav_like;
      LinearLayout navLike = ViewBindings.findChildViewById(rootView, id);
      if (navLike == null) {
        break missingId;
      }

      id = R.id.nav_likeImage;
      ImageView navLikeImage = ViewBindings.findChildViewById(rootView, id);
      if (navLikeImage == null) {
        break missingId;
      }

      id = R.id.nav_likeTxt;
      TextView navLikeTxt = ViewBindings.findChildViewById(rootView, id);
      if (navLikeTxt == null) {
        break missingId;
      }

      id = R.id.nav_likeTxt_desc;
      TextView navLikeTxtDesc = ViewBindings.findChildViewById(rootView, id);
      if (navLikeTxtDesc == null) {
        break missingId;
      }

      id = R.id.nav_pin;
      LinearLayout navPin = ViewBindings.findChildViewById(rootView, id);
      if (navPin == null) {
        break missingId;
      }

      id = R.id.nav_pinImage;
      ImageView navPinImage = ViewBindings.findChildViewById(rootView, id);
      if (navPinImage == null) {
        break missingId;
      }

      id = R.id.nav_pinTxt;
      TextView navPinTxt = ViewBindings.findChildViewById(rootView, id);
      if (navPinTxt == null) {
        break missingId;
      }

      id = R.id.nav_teleport;
      LinearLayout navTeleport = ViewBindings.findChildViewById(rootView, id);
      if (navTeleport == null) {
        break missingId;
      }

      id = R.id.nav_teleportImage;
      ImageView navTeleportImage = ViewBindings.findChildViewById(rootView, id);
      if (navTeleportImage == null) {
        break missingId;
      }

      id = R.id.nav_teleportTxt;
      TextView navTeleportTxt = ViewBindings.findChildViewById(rootView, id);
      if (navTeleportTxt == null) {
        break missingId;
      }

      id = R.id.page_drawer;
      LinearLayout pageDrawer = ViewBindings.findChildViewById(rootView, id);
      if (pageDrawer == null) {
        break missingId;
      }

      id = R.id.page_list;
      RecyclerView pageList = ViewBindings.findChildViewById(rootView, id);
      if (pageList == null) {
        break missingId;
      }

      id = R.id.progressBar;
      MaterialProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Example of the failure path: if pull2child is absent, id holds R.id.pull2child when the
      // break runs. Every field up to progressBar has already been found, and pull2refresh and the
      // lookups after it are never searched.
      id = R.id.pull2child;
      PullToRefreshPlaceHolderView pull2child = ViewBindings.findChildViewById(rootView, id);
      if (pull2child == null) {
        break missingId;
      }

      id = R.id.pull2refresh;
      PullToRefreshPlaceHolderView pull2refresh = ViewBindings.findChildViewById(rootView, id);
      if (pull2refresh == null) {
        break missingId;
      }

      id = R.id.pull2refreshContainer;
      FrameLayout pull2refreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (pull2refreshContainer == null) {
        break missingId;
      }

      id = R.id.retryLayout;
      LinearLayout retryLayout = ViewBindings.findChildViewById(rootView, id);
      if (retryLayout == null) {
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

      id = R.id.webViewContainer;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView argument. It is the same object already
      // held in drawerLayout, so the two fields are identical.
      return new ThreadBinding((DrawerLayout) rootView, barLayout, baseBackgroundImageView,
          baseCoordinatorLayout, bottomChildThreadCardContainer, bottomNav, btnF5, channel,
          drawerLayout, errTextView, navDislike, navDislikeImage, navDislikeTxt, navDislikeTxtDesc,
          navLike, navLikeImage, navLikeTxt, navLikeTxtDesc, navPin, navPinImage, navPinTxt,
          navTeleport, navTeleportImage, navTeleportTxt, pageDrawer, pageList, progressBar,
          pull2child, pull2refresh, pull2refreshContainer, retryLayout, toolbar, toolbarTitle,
          webViewContainer);
    }
    // Reached only through a break. The NullPointerException carries the package:type/entry name
    // of the first view, in lookup order, that the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
