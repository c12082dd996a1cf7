/*
 * Binds the activity_gallery layout: a CoordinatorLayout root holding one required
 * GalleryRecyclerView, found by id. inflate creates the tree and delegates to bind. bind throws
 * NullPointerException naming gallery_view when that view is absent.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.galteren.app.R;
import com.galteren.app.views.GalleryRecyclerView;

public final class GalleryBinding {
  public final GalleryRecyclerView galleryView;

  private final CoordinatorLayout rootView;

  private GalleryBinding(CoordinatorLayout rootView,
      GalleryRecyclerView galleryView) {
    this.rootView = rootView;
    this.galleryView = galleryView;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * The labelled block keeps the error path in one place. The single lookup breaks out on null,
   * and id still holds R.id.gallery_view for the message. A root that is not a CoordinatorLayout
   * fails the cast with ClassCastException.
   */
  public static GalleryBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.gallery_view;
      GalleryRecyclerView galleryView = (GalleryRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (galleryView == null) {
        break missingId;
      }

      return new GalleryBinding((CoordinatorLayout) rootView, galleryView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static GalleryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static GalleryBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // parent only supplies layout params here; addView runs only when attachToParent is true, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
