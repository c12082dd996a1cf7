/*
 * Binds the active sessions screen, whose root is a CoordinatorLayout, to typed view references.
 * It covers a current-device block (container, shimmer, thumbnail, title and subtitle), the
 * log-out-all text and its description, a title and list for other devices, a container shown when
 * there are no more devices, and a toolbar. inflate builds the tree from
 * R.layout.activity_active_session and hands it to bind. bind checks each required ID and stops at
 * the first one that is absent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.galteren.app.R;
import com.makeramen.roundedimageview.RoundedImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;
import androidx.viewbinding.ViewBindings;

public final class ActiveSessionBinding {
  /**
   * Root of the bound tree; bind casts the incoming view to CoordinatorLayout, so any other root
   * type fails with ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout currentDeviceContainer;

  /**
   * The current-device shimmer is a ShimmerLayout from one library, while the other-device list
   * below is a ShimmerRecyclerView from another. Both are located the same way as plain views.
   */
  @NonNull
  public final ShimmerLayout currentDeviceShimmer;

  @NonNull
  public final TextView currentDeviceSubtitle;

  @NonNull
  public final RoundedImageView currentDeviceThumbnail;

  @NonNull
  public final TextView currentDeviceTitle;

  @NonNull
  public final TextView logoutAll;

  @NonNull
  public final TextView logoutAllDesc;

  @NonNull
  public final FrameLayout noMoreDevicesContainer;

  @NonNull
  public final TextView otherDeviceTitle;

  @NonNull
  public final ShimmerRecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so callers obtain instances only through bind or inflate, each with every view
   * already resolved.
   */
  private ActiveSessionBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout currentDeviceContainer, @NonNull ShimmerLayout currentDeviceShimmer,
      @NonNull TextView currentDeviceSubtitle, @NonNull RoundedImageView currentDeviceThumbnail,
      @NonNull TextView currentDeviceTitle, @NonNull TextView logoutAll,
      @NonNull TextView logoutAllDesc, @NonNull FrameLayout noMoreDevicesContainer,
      @NonNull TextView otherDeviceTitle, @NonNull ShimmerRecyclerView recyclerView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.currentDeviceContainer = currentDeviceContainer;
    this.currentDeviceShimmer = currentDeviceShimmer;
    this.currentDeviceSubtitle = currentDeviceSubtitle;
    this.currentDeviceThumbnail = currentDeviceThumbnail;
    this.currentDeviceTitle = currentDeviceTitle;
    this.logoutAll = logoutAll;
    this.logoutAllDesc = logoutAllDesc;
    this.noMoreDevicesContainer = noMoreDevicesContainer;
    this.otherDeviceTitle = otherDeviceTitle;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActiveSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActiveSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself. It is added with addView only when
    // attachToParent is true, and in that case parent must be non-null.
    View root = inflater.inflate(R.layout.activity_active_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves eleven child views in field order. The first null lookup breaks out of the labeled
   * block, leaving id set to the missing view's ID.
   */
  @NonNull
  public static ActiveSessionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The IDs for this screen carry an active_session_ prefix that the field names drop. The
      // last two lookups, recyclerView and toolbar, use unprefixed IDs.
      id = R.id.active_session_current_device;
      LinearLayout currentDeviceContainer = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceContainer == null) {
        break missingId;
      }

      id = R.id.active_session_current_device_shimmer;
      ShimmerLayout currentDeviceShimmer = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceShimmer == null) {
        break missingId;
      }

      id = R.id.active_session_current_device_subtitle;
      TextView currentDeviceSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceSubtitle == null) {
        break missingId;
      }

      id = R.id.active_session_current_device_thumbnail;
      RoundedImageView currentDeviceThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceThumbnail == null) {
        break missingId;
      }

      id = R.id.active_session_current_device_title;
      TextView currentDeviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceTitle == null) {
        break missingId;
      }

      id = R.id.active_session_logout_all;
      TextView logoutAll = ViewBindings.findChildViewById(rootView, id);
      if (logoutAll == null) {
        break missingId;
      }

      id = R.id.active_session_logout_all_desc;
      TextView logoutAllDesc = ViewBindings.findChildViewById(rootView, id);
      if (logoutAllDesc == null) {
        break missingId;
      }

      id = R.id.active_session_no_more_devices_container;
      FrameLayout noMoreDevicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (noMoreDevicesContainer == null) {
        break missingId;
      }

      id = R.id.active_session_other_device_title;
      TextView otherDeviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (otherDeviceTitle == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      ShimmerRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Runs only when all eleven views were found. The cast on the root is the final check before
      // the binding is built.
      return new ActiveSessionBinding((CoordinatorLayout) rootView, currentDeviceContainer,
          currentDeviceShimmer, currentDeviceSubtitle, currentDeviceThumbnail, currentDeviceTitle,
          logoutAll, logoutAllDesc, noMoreDevicesContainer, otherDeviceTitle, recyclerView,
          toolbar);
    }
    // getResourceName turns the failing ID into a readable package:id/name string for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
