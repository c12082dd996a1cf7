/*
 * Gives typed access to the activity_notification layout: a progress bar, a swipe-refresh layout,
 * a recycler view, a search view, a toolbar and a toolbar container under a LinearLayout root.
 * inflate always inflates detached and then attaches by hand if asked, and both inflate overloads
 * end in bind. bind checks the six ids in a fixed order and builds the binding only when all are
 * found; otherwise it throws, naming the first missing id.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galteren.app.R;
import com.galteren.app.views.MaterialSearchView;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class NotificationBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final MaterialSearchView searchView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout toolbarContainer;

  private NotificationBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull MaterialSearchView searchView,
      @NonNull Toolbar toolbar, @NonNull FrameLayout toolbarContainer) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.searchView = searchView;
    this.toolbar = toolbar;
    this.toolbarContainer = toolbarContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params; the inflater never attaches here.
    View root = inflater.inflate(R.layout.activity_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationBinding bind(@NonNull View rootView) {
    // Assigned before each lookup and read only on the failure path below.
    int id;
    missingId: {
      id = R.id.progressBar;
      // Lookup order decides which id is reported: with both progressBar and toolbar absent, the
      // message names progressBar because it is checked first.
      MaterialProgressBar progressBar = (MaterialProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      // A view of another type under this id throws ClassCastException, which escapes bind instead
      // of the missing-view exception.
      SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.search_view;
      MaterialSearchView searchView = (MaterialSearchView) ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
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

      // Reached only after all six lookups returned non-null; the root cast needs a LinearLayout
      // root.
      return new NotificationBinding((LinearLayout) rootView, progressBar, recyclerView,
          refreshLayout, searchView, toolbar, toolbarContainer);
    }
    // The id is resolved through the root view's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
