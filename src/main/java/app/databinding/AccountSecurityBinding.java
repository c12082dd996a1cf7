/*
 * Holds typed references to the views of the account security screen, whose root is a
 * RelativeLayout. Callers reach the toolbar, the navigation rows, the three switches and the
 * status text without doing their own lookups. The inflate overloads build the tree from
 * R.layout.activity_account_security and pass it to bind. bind resolves every child ID and returns
 * the holder, and it can also wrap a tree that was inflated elsewhere. A tree that lacks any
 * required ID fails inside bind, so no field is ever left null afterwards.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.galteren.app.R;

import androidx.viewbinding.ViewBindings;

public final class AccountSecurityBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot. bind casts the view it
   * receives to RelativeLayout, so a root of any other type fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LinearLayout navActiveSessions;

  @NonNull
  public final LinearLayout navDeactivate;

  @NonNull
  public final LinearLayout navEditLoginEmail;

  @NonNull
  public final LinearLayout navEditPassword;

  @NonNull
  public final LinearLayout navScheduledSignoff;

  @NonNull
  public final LinearLayout navScheduledSignoffClearData;

  /**
   * This is the only text view among the navigation entries. The other nav fields are LinearLayout
   * rows, and the three Switch fields sit beside them as separate controls.
   */
  @NonNull
  public final AppCompatTextView navScheduledSignoffStatus;

  @NonNull
  public final LinearLayout navTwofa;

  @NonNull
  public final Switch switchScheduledSignoff;

  @NonNull
  public final Switch switchScheduledSignoffClearData;

  @NonNull
  public final Switch switchTwofa;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, after every argument has already been looked up and
   * checked for null.
   */
  private AccountSecurityBinding(@NonNull RelativeLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull FrameLayout fragmentContainer, @NonNull LinearLayout navActiveSessions,
      @NonNull LinearLayout navDeactivate, @NonNull LinearLayout navEditLoginEmail,
      @NonNull LinearLayout navEditPassword, @NonNull LinearLayout navScheduledSignoff,
      @NonNull LinearLayout navScheduledSignoffClearData,
      @NonNull AppCompatTextView navScheduledSignoffStatus, @NonNull LinearLayout navTwofa,
      @NonNull Switch switchScheduledSignoff, @NonNull Switch switchScheduledSignoffClearData,
      @NonNull Switch switchTwofa, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.fragmentContainer = fragmentContainer;
    this.navActiveSessions = navActiveSessions;
    this.navDeactivate = navDeactivate;
    this.navEditLoginEmail = navEditLoginEmail;
    this.navEditPassword = navEditPassword;
    this.navScheduledSignoff = navScheduledSignoff;
    this.navScheduledSignoffClearData = navScheduledSignoffClearData;
    this.navScheduledSignoffStatus = navScheduledSignoffStatus;
    this.navTwofa = navTwofa;
    this.switchScheduledSignoff = switchScheduledSignoff;
    this.switchScheduledSignoffClearData = switchScheduledSignoffClearData;
    this.switchTwofa = switchTwofa;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same RelativeLayout that bind received, not a copy or a wrapper.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to resolve the root's XML layout parameters
   * against, and nothing is attached.
   */
  @NonNull
  public static AccountSecurityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false here and attaches afterwards with addView, so the returned
    // root is the inflated layout itself rather than the parent. When attachToParent is true,
    // parent must not be null.
    View root = inflater.inflate(R.layout.activity_account_security, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up fourteen child views in field order and stops at the first one that is missing. The
   * labeled block lets every failed lookup fall through to a single error path below it.
   */
  @NonNull
  public static AccountSecurityBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it still identifies the view that
    // was not found.
    int id;
    missingId: {
      id = R.id.appbar;
      // findChildViewById searches below rootView and returns null when no descendant carries the
      // ID. Each result is assigned to its declared widget type.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.nav_active_sessions;
      LinearLayout navActiveSessions = ViewBindings.findChildViewById(rootView, id);
      if (navActiveSessions == null) {
        break missingId;
      }

      id = R.id.nav_deactivate;
      LinearLayout navDeactivate = ViewBindings.findChildViewById(rootView, id);
      if (navDeactivate == null) {
        break missingId;
      }

      id = R.id.nav_edit_login_email;
      LinearLayout navEditLoginEmail = ViewBindings.findChildViewById(rootView, id);
      if (navEditLoginEmail == null) {
        break missingId;
      }

      id = R.id.nav_edit_password;
      LinearLayout navEditPassword = ViewBindings.findChildViewById(rootView, id);
      if (navEditPassword == null) {
        break missingId;
      }

      id = R.id.nav_scheduled_signoff;
      LinearLayout navScheduledSignoff = ViewBindings.findChildViewById(rootView, id);
      if (navScheduledSignoff == null) {
        break missingId;
      }

      id = R.id.nav_scheduled_signoff_clear_data;
      LinearLayout navScheduledSignoffClearData = ViewBindings.findChildViewById(rootView, id);
      if (navScheduledSignoffClearData == null) {
        break missingId;
      }

      id = R.id.nav_scheduled_signoff_status;
      AppCompatTextView navScheduledSignoffStatus = ViewBindings.findChildViewById(rootView, id);
      if (navScheduledSignoffStatus == null) {
        break missingId;
      }

      id = R.id.nav_twofa;
      LinearLayout navTwofa = ViewBindings.findChildViewById(rootView, id);
      if (navTwofa == null) {
        break missingId;
      }

      id = R.id.switch_scheduled_signoff;
      Switch switchScheduledSignoff = ViewBindings.findChildViewById(rootView, id);
      if (switchScheduledSignoff == null) {
        break missingId;
      }

      id = R.id.switch_scheduled_signoff_clear_data;
      Switch switchScheduledSignoffClearData = ViewBindings.findChildViewById(rootView, id);
      if (switchScheduledSignoffClearData == null) {
        break missingId;
      }

      id = R.id.switch_twofa;
      Switch switchTwofa = ViewBindings.findChildViewById(rootView, id);
      if (switchTwofa == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed. The cast of the root is the last check
      // made before construction.
      return new AccountSecurityBinding((RelativeLayout) rootView, appBar, fragmentContainer,
          navActiveSessions, navDeactivate, navEditLoginEmail, navEditPassword,
          navScheduledSignoff, navScheduledSignoffClearData, navScheduledSignoffStatus, navTwofa,
          switchScheduledSignoff, switchScheduledSignoffClearData, switchTwofa, toolbar);
    }
    // Converts the numeric ID into its full resource name, in package:id/name form. For example,
    // if the toolbar is absent, the message ends in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as a NullPointerException at bind time, so callers never
    // receive a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
