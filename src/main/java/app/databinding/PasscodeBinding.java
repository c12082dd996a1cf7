/*
 * Binds the activity_passcode layout: a RelativeLayout root holding a header with a logo and
 * texts, a PIN entry area with indicator dots and a keypad view, a biometric button, and cancel
 * and forget buttons in a bottom container. inflate creates the root detached, attaches it only
 * when asked, and delegates to bind. bind resolves eleven child ids in order and fails fast on the
 * first absent one. The root is stored twice, as rootView for getRoot and as the public rootLayout
 * field.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.galteren.app.R;


public final class PasscodeBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView biometricButton;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView forgetButton;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView headerLogo;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final LinearLayout pinContainer;

  @NonNull
  public final IndicatorDots pinLockIndicator;

  @NonNull
  public final PinLockView pinLockView;

  /**
   * Same object as rootView; bind assigns the root itself, so getRoot() and rootLayout are
   * interchangeable.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  private PasscodeBinding(@NonNull RelativeLayout rootView, @NonNull ImageView biometricButton,
      @NonNull LinearLayout bottomContainer, @NonNull TextView cancelButton,
      @NonNull TextView forgetButton, @NonNull LinearLayout header, @NonNull ImageView headerLogo,
      @NonNull TextView headerSubtitle, @NonNull TextView headerText,
      @NonNull LinearLayout pinContainer, @NonNull IndicatorDots pinLockIndicator,
      @NonNull PinLockView pinLockView, @NonNull RelativeLayout rootLayout) {
    this.rootView = rootView;
    this.biometricButton = biometricButton;
    this.bottomContainer = bottomContainer;
    this.cancelButton = cancelButton;
    this.forgetButton = forgetButton;
    this.header = header;
    this.headerLogo = headerLogo;
    this.headerSubtitle = headerSubtitle;
    this.headerText = headerText;
    this.pinContainer = pinContainer;
    this.pinLockIndicator = pinLockIndicator;
    this.pinLockView = pinLockView;
    this.rootLayout = rootLayout;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasscodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasscodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given, while attaching waits for addView; with
    // attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_passcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasscodeBinding bind(@NonNull View rootView) {
    // Left holding the id of the last lookup attempted; on failure that is the missing view's id.
    int id;
    missingId: {
      id = R.id.biometricButton;
      ImageView biometricButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (biometricButton == null) {
        break missingId;
      }

      id = R.id.bottomContainer;
      LinearLayout bottomContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      TextView cancelButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.forgetButton;
      TextView forgetButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (forgetButton == null) {
        break missingId;
      }

      // header is looked up on its own, and headerLogo, headerSubtitle and headerText are each
      // searched from the root, not from header.
      id = R.id.header;
      LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.headerLogo;
      ImageView headerLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (headerLogo == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.pinContainer;
      LinearLayout pinContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (pinContainer == null) {
        break missingId;
      }

      id = R.id.pinLockIndicator;
      // IndicatorDots and PinLockView come from the pinlockview library; these casts throw
      // ClassCastException if the layout puts another view type under these ids.
      IndicatorDots pinLockIndicator = (IndicatorDots) ViewBindings.findChildViewById(rootView, id);
      if (pinLockIndicator == null) {
        break missingId;
      }

      id = R.id.pinLockView;
      PinLockView pinLockView = (PinLockView) ViewBindings.findChildViewById(rootView, id);
      if (pinLockView == null) {
        break missingId;
      }

      // Cast last, after all eleven lookups, so a root that is not a RelativeLayout is detected
      // only when every child exists.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      return new PasscodeBinding((RelativeLayout) rootView, biometricButton, bottomContainer,
          cancelButton, forgetButton, header, headerLogo, headerSubtitle, headerText, pinContainer,
          pinLockIndicator, pinLockView, rootLayout);
    }
    // For a missing id such as forgetButton, the message becomes the prefix followed by that id's
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
