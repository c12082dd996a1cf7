/*
 * Wraps the fragment_pattern_factory layout in an object holding a ConstraintLayout root and five
 * required child views. The one-argument inflate delegates to the three-argument one, which
 * inflates the tree and then calls bind. bind can also be called on its own for a tree already
 * inflated from this layout. bind resolves the views in a fixed order and stops at the first one
 * that is missing. Only bind calls the private constructor, so a returned object never holds a
 * null field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.galteren.app.R;

public final class PatternFactoryBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backgroundColorPaletteContainer;

  @NonNull
  public final TextView navAccEmail;

  @NonNull
  public final RelativeLayout previewFrame;

  @NonNull
  public final ImageView previewImageView;

  @NonNull
  public final ImageView previewPatternImageView;

  private PatternFactoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backgroundColorPaletteContainer, @NonNull TextView navAccEmail,
      @NonNull RelativeLayout previewFrame, @NonNull ImageView previewImageView,
      @NonNull ImageView previewPatternImageView) {
    this.rootView = rootView;
    this.backgroundColorPaletteContainer = backgroundColorPaletteContainer;
    this.navAccEmail = navAccEmail;
    this.previewFrame = previewFrame;
    this.previewImageView = previewImageView;
    this.previewPatternImageView = previewPatternImageView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatternFactoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatternFactoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater still uses parent, when given, to build layout params,
    // and the explicit addView does the attaching. Because of that addView call, parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_pattern_factory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatternFactoryBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first required
    // view that was not found. For example, if previewFrame is missing, the two image views after
    // it are never searched and the message names previewFrame.
    missingId: {
      id = R.id.backgroundColorPaletteContainer;
      LinearLayout backgroundColorPaletteContainer = ViewBindings.findChildViewById(rootView, id);
      if (backgroundColorPaletteContainer == null) {
        break missingId;
      }

      id = R.id.nav_acc_email;
      TextView navAccEmail = ViewBindings.findChildViewById(rootView, id);
      if (navAccEmail == null) {
        break missingId;
      }

      id = R.id.previewFrame;
      RelativeLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.previewImageView;
      ImageView previewImageView = ViewBindings.findChildViewById(rootView, id);
      if (previewImageView == null) {
        break missingId;
      }

      id = R.id.previewPatternImageView;
      ImageView previewPatternImageView = ViewBindings.findChildViewById(rootView, id);
      if (previewPatternImageView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when all
      // five children were found.
      return new PatternFactoryBinding((ConstraintLayout) rootView, backgroundColorPaletteContainer,
          navAccEmail, previewFrame, previewImageView, previewPatternImageView);
    }
    // getResourceName turns the numeric id back into its package:type/entry form for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
