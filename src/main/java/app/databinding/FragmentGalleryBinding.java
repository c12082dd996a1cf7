/*
 * Binds the gallery layout to typed view references. inflate builds the tree from
 * R.layout.fragment_gallery, and bind looks up the header bar, its buttons, the counter label, the
 * details bar and the ViewPager by id, throwing if any of them is absent. The root FrameLayout is
 * exposed twice: as baseview and through getRoot.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galteren.app.R;

/**
 * View binding of fragment_gallery (GalleryFragment): the image pager, the header bar with its
 * buttons and counter, and the bottom details bar. The root is baseview.
 */
public final class FragmentGalleryBinding {
  /**
   * The same object as rootView: bind casts the root instead of looking it up, so baseview can
   * never be the view reported missing.
   */
  public final FrameLayout baseview;

  public final ImageView btnBack;

  public final ImageView btnLaunch;

  public final ImageView btnOpenLink;

  public final ImageView btnReport;

  public final ImageView btnSave;

  public final ImageView btnSlideShow;

  public final LinearLayout details;

  public final RelativeLayout headerBar;

  public final TextView lblCount;

  public final ViewPager viewpager;

  private final FrameLayout rootView;

  /**
   * Private; bind passes the root twice, once for rootView and once for baseview.
   */
  private FragmentGalleryBinding(FrameLayout rootView, FrameLayout baseview, ImageView btnBack,
      ImageView btnLaunch, ImageView btnOpenLink, ImageView btnReport, ImageView btnSave,
      ImageView btnSlideShow, LinearLayout details, RelativeLayout headerBar, TextView lblCount,
      ViewPager viewpager) {
    this.rootView = rootView;
    this.baseview = baseview;
    this.btnBack = btnBack;
    this.btnLaunch = btnLaunch;
    this.btnOpenLink = btnOpenLink;
    this.btnReport = btnReport;
    this.btnSave = btnSave;
    this.btnSlideShow = btnSlideShow;
    this.details = details;
    this.headerBar = headerBar;
    this.lblCount = lblCount;
    this.viewpager = viewpager;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentGalleryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentGalleryBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches on its own; the parent, if given, only supplies layout params, and
    // attachToParent true requires a non-null parent because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of checks fixes which id the exception names, from btn_back first to viewpager last;
   * a layout lacking both btn_save and lbl_count reports btn_save.
   */
  public static FragmentGalleryBinding bind(View rootView) {
    int id;
    missingId: {
      // This cast comes before any lookup, so a root that is not a FrameLayout fails with
      // ClassCastException even when every child is present.
      FrameLayout baseview = (FrameLayout) rootView;

      id = R.id.btn_back;
      // findChildViewById is generic and takes its type from the variable, so a view of the wrong
      // class fails at this assignment with ClassCastException rather than being reported as
      // missing.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_launch;
      ImageView btnLaunch = ViewBindings.findChildViewById(rootView, id);
      if (btnLaunch == null) {
        break missingId;
      }

      id = R.id.btn_open_link;
      ImageView btnOpenLink = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLink == null) {
        break missingId;
      }

      id = R.id.btn_report;
      ImageView btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      id = R.id.btn_save;
      ImageView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_slide_show;
      ImageView btnSlideShow = ViewBindings.findChildViewById(rootView, id);
      if (btnSlideShow == null) {
        break missingId;
      }

      id = R.id.details;
      LinearLayout details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.header_bar;
      RelativeLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.lbl_count;
      TextView lblCount = ViewBindings.findChildViewById(rootView, id);
      if (lblCount == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // Reached only when all ten lookups found a view, so every field of the result is non-null.
      return new FragmentGalleryBinding((FrameLayout) rootView, baseview, btnBack, btnLaunch,
          btnOpenLink, btnReport, btnSave, btnSlideShow, details, headerBar, lblCount, viewpager);
    }
    // id still holds the lookup that failed; getResourceName turns it into the resource's full
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
