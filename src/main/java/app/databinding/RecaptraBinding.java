/*
 * Binds the activity_recaptra layout, a RelativeLayout root holding a refresh card with its
 * container and text. inflate builds the root detached, attaches it on request and passes it to
 * bind; bind looks up three child ids and throws if any is absent. Callers reach the root through
 * the public rootLayout field, since rootView is private.
 */
package app.databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.galteren.app.R;


public final class RecaptraBinding {
  /**
   * Private, and the same object as rootLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView actionRefresh;

  @NonNull
  public final RelativeLayout actionRefreshContainer;

  @NonNull
  public final TextView actionRefreshText;

  @NonNull
  public final RelativeLayout rootLayout;

  private RecaptraBinding(@NonNull RelativeLayout rootView, @NonNull CardView actionRefresh,
      @NonNull RelativeLayout actionRefreshContainer, @NonNull TextView actionRefreshText,
      @NonNull RelativeLayout rootLayout) {
    this.rootView = rootView;
    this.actionRefresh = actionRefresh;
    this.actionRefreshContainer = actionRefreshContainer;
    this.actionRefreshText = actionRefreshText;
    this.rootLayout = rootLayout;
  }

  @NonNull
  public static RecaptraBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecaptraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_recaptra, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecaptraBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so a layout missing both the card and its text reports action_refresh.
      id = R.id.action_refresh;
      CardView actionRefresh = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (actionRefresh == null) {
        break missingId;
      }

      id = R.id.action_refresh_container;
      RelativeLayout actionRefreshContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (actionRefreshContainer == null) {
        break missingId;
      }

      id = R.id.action_refresh_text;
      TextView actionRefreshText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (actionRefreshText == null) {
        break missingId;
      }

      // The root itself, not a child; a root that is not a RelativeLayout throws
      // ClassCastException.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      return new RecaptraBinding((RelativeLayout) rootView, actionRefresh, actionRefreshContainer,
          actionRefreshText, rootLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
