/*
 * Holds direct references to the title text, the toolbar and the web view frame inside an inflated
 * fragment_webview3 layout. Both inflate overloads inflate without attaching, add the root to the
 * parent themselves when asked, and then call bind. bind looks up each required id in turn and
 * builds the binding only when all three are found.
 */
package databinding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galteren.app.R;

/**
 * View binding of fragment_webview3 (WebViewFragment3): the toolbar with its title view, and the
 * frame the fragment puts its WebView into.
 */
public final class FragmentWebview3Binding {
  public final TextView titleView;

  public final Toolbar toolbar;

  public final FrameLayout webViewContainer;

  private final LinearLayout rootView;

  private FragmentWebview3Binding(LinearLayout rootView, TextView titleView, Toolbar toolbar,
      FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.toolbar = toolbar;
    this.webViewContainer = webViewContainer;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentWebview3Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentWebview3Binding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards makes inflate return the layout's
    // own root, which bind needs, rather than the parent. The one-argument overload passes a null
    // parent and false, so addView is never reached.
    View root = inflater.inflate(R.layout.fragment_webview3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentWebview3Binding bind(View rootView) {
    int id;
    // Each lookup stores its id before searching. On the first missing view, the break leaves id
    // naming that view, and the code after the block turns it into a resource name in a
    // NullPointerException.
    missingId: {
      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webViewContainer;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      // The cast needs the layout's top view to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new FragmentWebview3Binding((LinearLayout) rootView, titleView, toolbar,
          webViewContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
