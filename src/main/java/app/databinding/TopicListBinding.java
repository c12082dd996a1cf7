/*
 * Binds the topic list fragment: a RelativeLayout root containing a progress bar, a swipe refresh
 * layout and a ShimmerRecyclerView. inflate builds the tree from R.layout.fragment_topiclist and
 * passes it to bind. bind looks up three child IDs in order and exposes the root a second time as
 * the container field. The first missing ID produces a NullPointerException that carries its
 * resource name.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.galteren.app.R;

import androidx.viewbinding.ViewBindings;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class TopicListBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the same object as rootView, because bind passes the root cast into both constructor
   * slots.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final MaterialProgressBar progressBar;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final ShimmerRecyclerView topicList;

  /**
   * The parameter order (progress bar, refresh layout, container, list) differs from the field
   * order. Any call must follow the parameters.
   */
  private TopicListBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialProgressBar progressBar, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull RelativeLayout container, @NonNull ShimmerRecyclerView topicList) {
    this.rootView = rootView;
    this.container = container;
    this.progressBar = progressBar;
    this.refreshLayout = refreshLayout;
    this.topicList = topicList;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopicListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopicListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is attached by addView only when attachToParent is true, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_topiclist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopicListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup that fails breaks out here, and id names the view that was not found.
    missingId: {
      id = R.id.progressBar;
      MaterialProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      // The container needs no lookup and cannot be missing, since it is the root itself. The cast
      // throws ClassCastException if the root is not a RelativeLayout.
      RelativeLayout container = (RelativeLayout) rootView;

      // The ID is topicListRecyclerView, while the field is named topicList.
      id = R.id.topicListRecyclerView;
      ShimmerRecyclerView topicList = ViewBindings.findChildViewById(rootView, id);
      if (topicList == null) {
        break missingId;
      }

      // container fills both the root slot and the container slot, so getRoot() and container
      // return the same view.
      return new TopicListBinding(container, progressBar, refreshLayout, container,
          topicList);
    }
    // Builds the error text from the failing ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
