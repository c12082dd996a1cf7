/*
 * Binds the account screen's layout to typed view references. The inflate methods build the view
 * tree from R.layout.fragment_account and pass its root to bind. bind looks up each of the 19
 * child views by id and either returns a binding holding all of them or throws, naming the first
 * id it could not find. A binding can only come out of bind, so once a caller has one, every
 * public field is set and none is null.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galteren.app.R;


/**
 * Holds typed references to the views of fragment_account (the account screen): the profile
 * header, the plus status and the navigation rows.
 */
public final class FragmentAccountBinding {
  /**
   * The root of the inflated tree, which bind casts to LinearLayout; it is not looked up by id, so
   * it can never be the missing view that bind reports.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public field below, this is set once by the constructor from a view that bind has
   * already checked for null.
   */
  @NonNull
  public final TextView createTime;

  @NonNull
  public final TextView loginDays;

  @NonNull
  public final LinearLayout loginDaysLayout;

  @NonNull
  public final LinearLayout navActiveSessions;

  @NonNull
  public final LinearLayout navEditPassword;

  @NonNull
  public final LinearLayout navEditProfile;

  @NonNull
  public final LinearLayout navFilter;

  @NonNull
  public final LinearLayout navListBlocked;

  @NonNull
  public final LinearLayout navListFollow;

  @NonNull
  public final LinearLayout navLogout;

  @NonNull
  public final LinearLayout navNotifySetting;

  @NonNull
  public final LinearLayout navPlus;

  @NonNull
  public final LinearLayout navProfile;

  @NonNull
  public final LinearLayout navSecurity;

  @NonNull
  public final LinearLayout navVerify;

  @NonNull
  public final TextView nickname;

  @NonNull
  public final TextView plusExpiry;

  @NonNull
  public final LinearLayout plusLayout;

  @NonNull
  public final TextView plusTitle;

  /**
   * Private, so bind is the only caller; it passes the views in the order the fields are declared,
   * after checking each one.
   */
  private FragmentAccountBinding(@NonNull LinearLayout rootView,
      @NonNull TextView createTime,
      @NonNull TextView loginDays,
      @NonNull LinearLayout loginDaysLayout,
      @NonNull LinearLayout navActiveSessions,
      @NonNull LinearLayout navEditPassword,
      @NonNull LinearLayout navEditProfile,
      @NonNull LinearLayout navFilter,
      @NonNull LinearLayout navListBlocked,
      @NonNull LinearLayout navListFollow,
      @NonNull LinearLayout navLogout,
      @NonNull LinearLayout navNotifySetting,
      @NonNull LinearLayout navPlus,
      @NonNull LinearLayout navProfile,
      @NonNull LinearLayout navSecurity,
      @NonNull LinearLayout navVerify,
      @NonNull TextView nickname,
      @NonNull TextView plusExpiry,
      @NonNull LinearLayout plusLayout,
      @NonNull TextView plusTitle) {
    this.rootView = rootView;
    this.createTime = createTime;
    this.loginDays = loginDays;
    this.loginDaysLayout = loginDaysLayout;
    this.navActiveSessions = navActiveSessions;
    this.navEditPassword = navEditPassword;
    this.navEditProfile = navEditProfile;
    this.navFilter = navFilter;
    this.navListBlocked = navListBlocked;
    this.navListFollow = navListFollow;
    this.navLogout = navLogout;
    this.navNotifySetting = navNotifySetting;
    this.navPlus = navPlus;
    this.navProfile = navProfile;
    this.navSecurity = navSecurity;
    this.navVerify = navVerify;
    this.nickname = nickname;
    this.plusExpiry = plusExpiry;
    this.plusLayout = plusLayout;
    this.plusTitle = plusTitle;
  }

  /**
   * Returns the view bind was given; after inflate(inflater) that view has no parent until the
   * caller adds it to one.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout params are not generated from any container
   * and the root stays unattached.
   */
  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root rather than the
    // parent; the parent only supplies layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_account, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws with the root already added to the
    // parent.
    return bind(root);
  }

  /**
   * Checks the 19 ids in field order and stops at the first miss, so only that id is reported. For
   * example, with both nav_logout and nickname absent, the message names nav_logout, which is
   * checked earlier. A view whose id matches but whose class differs fails its cast with
   * ClassCastException instead.
   */
  @NonNull
  public static FragmentAccountBinding bind(@NonNull View rootView) {
    // After a break, id names the first missing view in the exception.
    int id;
    // The block ends in a return, so the code after it is reached only through a break.
    missingId: {
      // findChildViewById returns null when no view with this id is found under rootView, which is
      // the case each check below reacts to.
      id = R.id.create_time;
      TextView createTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (createTime == null) {
        break missingId;
      }

      id = R.id.login_days;
      TextView loginDays = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (loginDays == null) {
        break missingId;
      }

      id = R.id.login_days_layout;
      LinearLayout loginDaysLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (loginDaysLayout == null) {
        break missingId;
      }

      id = R.id.nav_active_sessions;
      LinearLayout navActiveSessions = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navActiveSessions == null) {
        break missingId;
      }

      id = R.id.nav_edit_password;
      LinearLayout navEditPassword = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navEditPassword == null) {
        break missingId;
      }

      id = R.id.nav_edit_profile;
      LinearLayout navEditProfile = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navEditProfile == null) {
        break missingId;
      }

      id = R.id.nav_filter;
      LinearLayout navFilter = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navFilter == null) {
        break missingId;
      }

      id = R.id.nav_list_blocked;
      LinearLayout navListBlocked = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navListBlocked == null) {
        break missingId;
      }

      id = R.id.nav_list_follow;
      LinearLayout navListFollow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navListFollow == null) {
        break missingId;
      }

      id = R.id.nav_logout;
      LinearLayout navLogout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navLogout == null) {
        break missingId;
      }

      id = R.id.nav_notify_setting;
      LinearLayout navNotifySetting = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navNotifySetting == null) {
        break missingId;
      }

      id = R.id.nav_plus;
      LinearLayout navPlus = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navPlus == null) {
        break missingId;
      }

      id = R.id.nav_profile;
      LinearLayout navProfile = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navProfile == null) {
        break missingId;
      }

      id = R.id.nav_security;
      LinearLayout navSecurity = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navSecurity == null) {
        break missingId;
      }

      id = R.id.nav_verify;
      LinearLayout navVerify = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navVerify == null) {
        break missingId;
      }

      id = R.id.nickname;
      TextView nickname = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) {
        break missingId;
      }

      id = R.id.plus_expiry;
      TextView plusExpiry = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plusExpiry == null) {
        break missingId;
      }

      id = R.id.plus_layout;
      LinearLayout plusLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (plusLayout == null) {
        break missingId;
      }

      id = R.id.plus_title;
      TextView plusTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plusTitle == null) {
        break missingId;
      }

      // All lookups succeeded; rootView is cast only now, so a missing child is reported before a
      // root that is not a LinearLayout would fail its cast.
      return new FragmentAccountBinding((LinearLayout) rootView, createTime, loginDays, loginDaysLayout, navActiveSessions, navEditPassword, navEditProfile, navFilter, navListBlocked, navListFollow, navLogout, navNotifySetting, navPlus, navProfile, navSecurity, navVerify, nickname, plusExpiry, plusLayout, plusTitle);
    }
    // getResourceName gives the full resource name in the package:type/entry form, so the message
    // names the view rather than its number; an id unknown to the resources makes it throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException with this message is bind's one failure signal for a layout that
    // lacks a required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
