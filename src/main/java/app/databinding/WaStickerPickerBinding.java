/*
 * Binds the activity_wasticker_picker layout, whose root must be a LinearLayout, to an object with
 * eleven required descendant views. The short inflate passes a null parent and no attachment to
 * the long one, which inflates the tree and calls bind. bind is public, so it can also be called
 * on a tree inflated elsewhere from the same layout. Lookups run in a fixed order inside one
 * labeled block. The first id not found ends the walk and is reported by name in a
 * NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.galteren.app.R;

public final class WaStickerPickerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout backButton;

  @NonNull
  public final FrameLayout btnAddToWhatsApp;

  @NonNull
  public final LinearLayout pagerIndicatorContainer;

  @NonNull
  public final HorizontalScrollView pagerIndicatorContainerScrollView;

  @NonNull
  public final RelativeLayout pickerContainer;

  @NonNull
  public final RecyclerView preview;

  @NonNull
  public final RelativeLayout previewContainer;

  @NonNull
  public final ImageView recyclerBackground;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Only bind calls this, after every lookup has succeeded. The arguments are positional and
   * several share a type (three LinearLayout counting the root, two RelativeLayout), so their
   * order must follow the field order.
   */
  private WaStickerPickerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout backButton,
      @NonNull FrameLayout btnAddToWhatsApp, @NonNull LinearLayout pagerIndicatorContainer,
      @NonNull HorizontalScrollView pagerIndicatorContainerScrollView,
      @NonNull RelativeLayout pickerContainer, @NonNull RecyclerView preview,
      @NonNull RelativeLayout previewContainer, @NonNull ImageView recyclerBackground,
      @NonNull TextView statusText, @NonNull Toolbar toolbar, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.btnAddToWhatsApp = btnAddToWhatsApp;
    this.pagerIndicatorContainer = pagerIndicatorContainer;
    this.pagerIndicatorContainerScrollView = pagerIndicatorContainerScrollView;
    this.pickerContainer = pickerContainer;
    this.preview = preview;
    this.previewContainer = previewContainer;
    this.recyclerBackground = recyclerBackground;
    this.statusText = statusText;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and no attachment, so the root comes back detached and without
   * parent-derived layout params.
   */
  @NonNull
  public static WaStickerPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WaStickerPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params here, and addView attaches afterwards.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_wasticker_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WaStickerPickerBinding bind(@NonNull View rootView) {
    // Shared by every step and read after the block, so each lookup must set it before searching
    // for the error message to name the right view.
    int id;
    missingId: {
      id = R.id.back_button;
      LinearLayout backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.btn_addToWhatsApp;
      FrameLayout btnAddToWhatsApp = ViewBindings.findChildViewById(rootView, id);
      if (btnAddToWhatsApp == null) {
        break missingId;
      }

      id = R.id.pagerIndicatorContainer;
      LinearLayout pagerIndicatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (pagerIndicatorContainer == null) {
        break missingId;
      }

      id = R.id.pagerIndicatorContainerScrollView;
      HorizontalScrollView pagerIndicatorContainerScrollView = ViewBindings.findChildViewById(rootView, id);
      if (pagerIndicatorContainerScrollView == null) {
        break missingId;
      }

      id = R.id.picker_container;
      RelativeLayout pickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (pickerContainer == null) {
        break missingId;
      }

      // preview and preview_container are found independently by their own ids, so bind does not
      // check whether one sits inside the other.
      id = R.id.preview;
      RecyclerView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.preview_container;
      RelativeLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.recyclerBackground;
      ImageView recyclerBackground = ViewBindings.findChildViewById(rootView, id);
      if (recyclerBackground == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root cast comes last, so a layout with every id present but a root that is not a
      // LinearLayout throws ClassCastException instead of the missing-id NullPointerException.
      return new WaStickerPickerBinding((LinearLayout) rootView, backButton, btnAddToWhatsApp,
          pagerIndicatorContainer, pagerIndicatorContainerScrollView, pickerContainer, preview,
          previewContainer, recyclerBackground, statusText, toolbar, viewPager);
    }
    // Example: a layout lacking statusText passes the first eight lookups and breaks with id set
    // to R.id.statusText, so the message ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
