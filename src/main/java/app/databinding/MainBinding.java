/*
 * Binds the activity_main layout. Besides the root, bind resolves twenty-one required child views
 * by id: the app bar, toolbar and search view, navigation view items and dot text views, two
 * RecyclerViews, several frames and a plain View divider. inflate creates the tree and bind
 * performs the lookups in a fixed order, throwing on the first missing view, so a returned binding
 * never holds a null field. All references are final and tied to one tree, so another tree needs a
 * new inflate or bind.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.galteren.app.R;
import com.galteren.app.views.DrawerLayout;
import com.galteren.app.views.MaterialSearchView;

/**
 * Typed references to the views of R.layout.activity_main. The root is
 * com.galteren.app.views.DrawerLayout, not the androidx class, and drawerLayout and rootView are the
 * same object.
 */
public final class MainBinding {
  public final FrameLayout adViewContainer;

  public final DrawerLayout drawerLayout;

  public final AppBarLayout mainAppbar;

  public final FrameLayout mainFrame;

  public final LinearLayout mainRootLinear;

  public final ImageView navAccount;

  public final ImageView navGame;

  public final TextView navGameDot;

  public final LinearLayout navHeader;

  public final ImageView navNotify;

  public final ImageView navSettings;

  public final TextView navSettingsDot;

  public final ImageView navTheme;

  public final NavigationView navView;

  public final RecyclerView newMenu;

  public final TextView notifyCount;

  public final MaterialSearchView searchView;

  public final RecyclerView shortcutBar;

  public final View shortcutDivider;

  public final ImageView smileyBoi;

  private final DrawerLayout rootView;

  public final Toolbar toolbar;

  public final FrameLayout toolbarContainer;

  /**
   * Only bind calls this private constructor, and it passes arguments already checked for null.
   * The argument order must match the call in bind exactly: several neighbouring parameters share
   * a type (ImageView, TextView, RecyclerView), so a swapped pair would still compile and bind the
   * wrong views.
   */
  private MainBinding(DrawerLayout rootView, FrameLayout adViewContainer,
      DrawerLayout drawerLayout, AppBarLayout mainAppbar, FrameLayout mainFrame,
      LinearLayout mainRootLinear, ImageView navAccount, ImageView navGame,
      TextView navGameDot, LinearLayout navHeader, ImageView navNotify,
      ImageView navSettings, TextView navSettingsDot, ImageView navTheme,
      NavigationView navView, RecyclerView newMenu, TextView notifyCount,
      MaterialSearchView searchView, RecyclerView shortcutBar,
      View shortcutDivider, ImageView smileyBoi, Toolbar toolbar,
      FrameLayout toolbarContainer) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.drawerLayout = drawerLayout;
    this.mainAppbar = mainAppbar;
    this.mainFrame = mainFrame;
    this.mainRootLinear = mainRootLinear;
    this.navAccount = navAccount;
    this.navGame = navGame;
    this.navGameDot = navGameDot;
    this.navHeader = navHeader;
    this.navNotify = navNotify;
    this.navSettings = navSettings;
    this.navSettingsDot = navSettingsDot;
    this.navTheme = navTheme;
    this.navView = navView;
    this.newMenu = newMenu;
    this.notifyCount = notifyCount;
    this.searchView = searchView;
    this.shortcutBar = shortcutBar;
    this.shortcutDivider = shortcutDivider;
    this.smileyBoi = smileyBoi;
    this.toolbar = toolbar;
    this.toolbarContainer = toolbarContainer;
  }

  /**
   * Returns the same DrawerLayout object that bind cast from its argument.
   */
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Each lookup assigns id first, then breaks out of the labelled block on null, so id names the
   * missing view in the exception. Only views below the root are found by id; the drawer itself is
   * obtained by casting. When several views are absent, only the first in this order is reported:
   * a missing mainFrame is named even if toolbar is missing too.
   */
  public static MainBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.adViewContainer;
      FrameLayout adViewContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (adViewContainer == null) {
        break missingId;
      }

      // This cast happens between lookups. A root of the wrong type throws ClassCastException
      // after adViewContainer has been found but before any later lookup runs.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.mainAppbar;
      AppBarLayout mainAppbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainAppbar == null) {
        break missingId;
      }

      id = R.id.mainFrame;
      FrameLayout mainFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainFrame == null) {
        break missingId;
      }

      id = R.id.mainRootLinear;
      LinearLayout mainRootLinear = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainRootLinear == null) {
        break missingId;
      }

      id = R.id.nav_account;
      ImageView navAccount = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (navAccount == null) {
        break missingId;
      }

      id = R.id.nav_game;
      ImageView navGame = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (navGame == null) {
        break missingId;
      }

      id = R.id.nav_game_dot;
      TextView navGameDot = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (navGameDot == null) {
        break missingId;
      }

      id = R.id.navHeader;
      LinearLayout navHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navHeader == null) {
        break missingId;
      }

      id = R.id.nav_notify;
      ImageView navNotify = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (navNotify == null) {
        break missingId;
      }

      id = R.id.nav_settings;
      ImageView navSettings = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.nav_settings_dot;
      TextView navSettingsDot = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (navSettingsDot == null) {
        break missingId;
      }

      id = R.id.nav_theme;
      ImageView navTheme = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (navTheme == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = (NavigationView) ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.newMenu;
      RecyclerView newMenu = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (newMenu == null) {
        break missingId;
      }

      id = R.id.notifyCount;
      TextView notifyCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (notifyCount == null) {
        break missingId;
      }

      id = R.id.search_view;
      // The search view is cast to the app's own MaterialSearchView type, so the layout must use
      // that class or a subclass under this id.
      MaterialSearchView searchView = (MaterialSearchView) ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.shortcutBar;
      RecyclerView shortcutBar = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (shortcutBar == null) {
        break missingId;
      }

      id = R.id.shortcutDivider;
      // shortcutDivider is taken as a plain View with no cast, so any view type is accepted under
      // this id; only its presence is checked.
      View shortcutDivider = ViewBindings.findChildViewById(rootView, id);
      if (shortcutDivider == null) {
        break missingId;
      }

      id = R.id.smileyBoi;
      ImageView smileyBoi = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (smileyBoi == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_container;
      FrameLayout toolbarContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }

      // This second cast of rootView cannot fail here, because the same cast already succeeded
      // above.
      return new MainBinding((DrawerLayout) rootView, adViewContainer, drawerLayout, mainAppbar,
          mainFrame, mainRootLinear, navAccount, navGame, navGameDot, navHeader, navNotify,
          navSettings, navSettingsDot, navTheme, navView, newMenu, notifyCount, searchView,
          shortcutBar, shortcutDivider, smileyBoi, toolbar, toolbarContainer);
    }
    // getResourceName turns the numeric id left by the failed lookup into a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static MainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated with attachToRoot false, then added through addView only when
    // attachToParent is true. A true flag with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
