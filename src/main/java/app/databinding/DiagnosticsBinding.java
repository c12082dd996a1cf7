/*
 * Binds the activity_diagnostics layout. inflate creates the views, and bind looks up ten required
 * children by id, checking each in turn and stopping at the first one that is absent. The
 * resulting object keeps the root and the children in final fields that are exposed directly, and
 * getRoot returns the RelativeLayout root. Each call to bind or inflate builds a fresh instance
 * for the given tree, and instances share no state.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galteren.app.R;

public final class DiagnosticsBinding {
  public final RelativeLayout consolePanel;

  public final LinearLayout consoleView;

  public final LinearLayout info;

  public final ProgressBar progressPhoneInternet;

  public final ProgressBar progressPhoneGalteren;

  private final RelativeLayout rootView;

  public final ImageView statusPhoneInternet;

  public final ImageView statusPhoneGalteren;

  public final TextView statusText;

  public final Toolbar toolbar;

  public final RelativeLayout topPanel;

  private DiagnosticsBinding(RelativeLayout rootView, RelativeLayout consolePanel,
      LinearLayout consoleView, LinearLayout info,
      ProgressBar progressPhoneInternet, ProgressBar progressPhoneGalteren,
      ImageView statusPhoneInternet, ImageView statusPhoneGalteren,
      TextView statusText, Toolbar toolbar, RelativeLayout topPanel) {
    this.rootView = rootView;
    this.consolePanel = consolePanel;
    this.consoleView = consoleView;
    this.info = info;
    this.progressPhoneInternet = progressPhoneInternet;
    this.progressPhoneGalteren = progressPhoneGalteren;
    this.statusPhoneInternet = statusPhoneInternet;
    this.statusPhoneGalteren = statusPhoneGalteren;
    this.statusText = statusText;
    this.toolbar = toolbar;
    this.topPanel = topPanel;
  }

  /**
   * Returns the same object that bind received, typed as RelativeLayout.
   */
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Each lookup first writes its id into id, so a null result can break out of the labelled block
   * with id naming the missing view. Lookups run in the order written: if both consolePanel and
   * toolbar are missing, the message names consolePanel. A missing view raises
   * NullPointerException instead of producing a binding, so callers can use every field without
   * null checks.
   */
  public static DiagnosticsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.consolePanel;
      RelativeLayout consolePanel = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (consolePanel == null) {
        break missingId;
      }

      id = R.id.consoleView;
      LinearLayout consoleView = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (consoleView == null) {
        break missingId;
      }

      id = R.id.info;
      LinearLayout info = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.progress_phone_internet;
      ProgressBar progressPhoneInternet = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressPhoneInternet == null) {
        break missingId;
      }

      id = R.id.progress_phone_galteren;
      ProgressBar progressPhoneGalteren = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressPhoneGalteren == null) {
        break missingId;
      }

      id = R.id.status_phone_internet;
      ImageView statusPhoneInternet = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (statusPhoneInternet == null) {
        break missingId;
      }

      id = R.id.status_phone_galteren;
      ImageView statusPhoneGalteren = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (statusPhoneGalteren == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topPanel;
      RelativeLayout topPanel = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (topPanel == null) {
        break missingId;
      }

      // The root is cast only after all ten lookups succeed. A root of any other type fails here
      // with ClassCastException.
      return new DiagnosticsBinding((RelativeLayout) rootView, consolePanel, consoleView, info,
          progressPhoneInternet, progressPhoneGalteren, statusPhoneInternet, statusPhoneGalteren,
          statusText, toolbar, topPanel);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static DiagnosticsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated with attachToRoot false and added by addView only when asked. parent must
   * be non-null if attachToParent is true, while the one-argument overload passes null together
   * with false.
   */
  public static DiagnosticsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
