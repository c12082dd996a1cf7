/*
 * Gives typed access to the views of activity_intro, whose root is a FrameLayout with thirteen
 * required children: logo images and their containers, several text views, a help container, a
 * progress frame and a circular progress bar. inflate produces the tree and passes its root to
 * bind. bind looks up each child by id in declaration order and throws on the first one that is
 * missing. The binding holds only final references, so it stays tied to the one tree it was built
 * from.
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

import com.galteren.app.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public final class IntroBinding {
  public final ImageView actionConnectionPrefs;

  public final TextView actionConnectionPrefsDot;

  public final CircularProgressBar circularProgress;

  public final TextView contactText;

  public final TextView diagnosticsText;

  public final LinearLayout helpContainer;

  public final ImageView logoBackground;

  public final RelativeLayout logoBackgroundContainer;

  public final ImageView logoForeground;

  public final RelativeLayout logoForegroundContainer;

  public final RelativeLayout mainLogoFrame;

  public final LinearLayout progressFrame;

  private final FrameLayout rootView;

  public final TextView statusText;

  /**
   * Stores the views resolved by bind without validating them. The constructor is private and only
   * bind calls it, so the checks in bind are what keep every field non-null.
   */
  private IntroBinding(FrameLayout rootView, ImageView actionConnectionPrefs,
      TextView actionConnectionPrefsDot, CircularProgressBar circularProgress,
      TextView contactText, TextView diagnosticsText, LinearLayout helpContainer,
      ImageView logoBackground, RelativeLayout logoBackgroundContainer,
      ImageView logoForeground, RelativeLayout logoForegroundContainer,
      RelativeLayout mainLogoFrame, LinearLayout progressFrame,
      TextView statusText) {
    this.rootView = rootView;
    this.actionConnectionPrefs = actionConnectionPrefs;
    this.actionConnectionPrefsDot = actionConnectionPrefsDot;
    this.circularProgress = circularProgress;
    this.contactText = contactText;
    this.diagnosticsText = diagnosticsText;
    this.helpContainer = helpContainer;
    this.logoBackground = logoBackground;
    this.logoBackgroundContainer = logoBackgroundContainer;
    this.logoForeground = logoForeground;
    this.logoForegroundContainer = logoForegroundContainer;
    this.mainLogoFrame = mainLogoFrame;
    this.progressFrame = progressFrame;
    this.statusText = statusText;
  }

  /**
   * Returns the FrameLayout that bind received.
   */
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * The same steps repeat for each of the thirteen ids: store the id, look it up under the root,
   * and break out of the labelled block if the result is null. Because id is overwritten before
   * each lookup, its value after a break always belongs to the lookup that failed. For example, if
   * helpContainer is absent, the five lookups before it have succeeded and the message names
   * helpContainer.
   */
  public static IntroBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.action_connection_prefs;
      ImageView actionConnectionPrefs = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionConnectionPrefs == null) {
        break missingId;
      }

      id = R.id.action_connection_prefs_dot;
      TextView actionConnectionPrefsDot = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (actionConnectionPrefsDot == null) {
        break missingId;
      }

      // The cast targets the third-party circular progress bar class, so the layout must declare
      // that class or a subclass under this id, or the cast throws ClassCastException.
      id = R.id.circularProgress;
      CircularProgressBar circularProgress = (CircularProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (circularProgress == null) {
        break missingId;
      }

      id = R.id.contactText;
      TextView contactText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (contactText == null) {
        break missingId;
      }

      id = R.id.diagnosticsText;
      TextView diagnosticsText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsText == null) {
        break missingId;
      }

      id = R.id.helpContainer;
      LinearLayout helpContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (helpContainer == null) {
        break missingId;
      }

      id = R.id.logo_background;
      ImageView logoBackground = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (logoBackground == null) {
        break missingId;
      }

      id = R.id.logo_background_container;
      RelativeLayout logoBackgroundContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (logoBackgroundContainer == null) {
        break missingId;
      }

      id = R.id.logo_foreground;
      ImageView logoForeground = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (logoForeground == null) {
        break missingId;
      }

      id = R.id.logo_foreground_container;
      RelativeLayout logoForegroundContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (logoForegroundContainer == null) {
        break missingId;
      }

      id = R.id.main_logo_frame;
      RelativeLayout mainLogoFrame = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainLogoFrame == null) {
        break missingId;
      }

      id = R.id.progress_frame;
      LinearLayout progressFrame = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressFrame == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all lookups; any other root type throws
      // ClassCastException.
      return new IntroBinding((FrameLayout) rootView, actionConnectionPrefs,
          actionConnectionPrefsDot, circularProgress, contactText, diagnosticsText, helpContainer,
          logoBackground, logoBackgroundContainer, logoForeground, logoForegroundContainer,
          mainLogoFrame, progressFrame, statusText);
    }
    // getResourceName turns the failed numeric id into its readable resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static IntroBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated with attachToRoot false, so parent only supplies layout params. addView
   * then attaches the root only when attachToParent is true, which requires a non-null parent.
   */
  public static IntroBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
