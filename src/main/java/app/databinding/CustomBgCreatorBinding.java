/*
 * Holds typed references to the views of the activity_custom_bgcreator layout so callers need not
 * repeat findViewById lookups. inflate builds the view tree and hands its root to bind. bind
 * resolves each required child by id in a fixed order and fails on the first one that is absent.
 * The root itself is not looked up: it is cast to RelativeLayout and stored twice, as rootView and
 * as previewContainer. All fields are final and set once, so a binding stays tied to the tree it
 * was bound to.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.galteren.app.R;

public final class CustomBgCreatorBinding {
  public final AppBarLayout appbar;

  public final FrameLayout contentFrame;

  public final FrameLayout mainFrame;

  public final FrameLayout outputFrame;

  public final ImageView previewBg;

  public final RelativeLayout previewCard;

  public final FrameLayout previewFilter;

  private final RelativeLayout rootView;

  public final Toolbar toolbar;

  /**
   * Stores the views that bind has already resolved and does no checks of its own, so every
   * argument must already be non-null and of the right type.
   */
  private CustomBgCreatorBinding(RelativeLayout rootView, AppBarLayout appbar,
      FrameLayout contentFrame, FrameLayout mainFrame, FrameLayout outputFrame,
      ImageView previewBg, RelativeLayout previewCard, FrameLayout previewFilter,
      RelativeLayout previewContainer, Toolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.contentFrame = contentFrame;
    this.mainFrame = mainFrame;
    this.outputFrame = outputFrame;
    this.previewBg = previewBg;
    this.previewCard = previewCard;
    this.previewFilter = previewFilter;
    this.previewContainer = previewContainer;
    this.toolbar = toolbar;
  }

  public final RelativeLayout previewContainer;

  /**
   * id is written before each lookup. When a lookup returns null, break leaves the labelled block
   * with id still naming the failing view, and its resource name goes into the exception message.
   * For example, if the layout lacks appbar, the message ends with the appbar resource name. A
   * root that is not a RelativeLayout makes the cast fail with ClassCastException.
   */
  public static CustomBgCreatorBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.mainFrame;
      FrameLayout mainFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainFrame == null) {
        break missingId;
      }

      id = R.id.outputFrame;
      FrameLayout outputFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (outputFrame == null) {
        break missingId;
      }

      id = R.id.preview_bg;
      ImageView previewBg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (previewBg == null) {
        break missingId;
      }

      id = R.id.previewCard;
      RelativeLayout previewCard = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (previewCard == null) {
        break missingId;
      }

      id = R.id.preview_filter;
      FrameLayout previewFilter = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (previewFilter == null) {
        break missingId;
      }

      // previewContainer is the root itself, so it needs no lookup and no null check.
      RelativeLayout previewContainer = (RelativeLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new CustomBgCreatorBinding((RelativeLayout) rootView, appbar, contentFrame, mainFrame,
          outputFrame, previewBg, previewCard, previewFilter, previewContainer, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static CustomBgCreatorBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static CustomBgCreatorBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout params without adding the view.
    // Attaching happens afterwards through addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_custom_bgcreator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
