/*
 * Base holder for one media grid cell. It keeps references to the thumbnail, the favourite icon
 * and its container, the content container and the wrapper. It also keeps two variables, a picker
 * model and a position, that a subclass reads when applying bindings. The constructor hands the
 * binding component, root and field count to ViewDataBinding and stores the views it is given.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.galteren.app.obj.model.VMMediaGridPicker;

public abstract class MediaGridItemBinding extends ViewDataBinding {
  /**
   * The model whose favourite and selected flags drive the cell's icon and visibility; it may be
   * null until one is set.
   */
  protected VMMediaGridPicker mPicker;

  protected int mPosition;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final AppCompatImageView favouriteIcon;

  @NonNull
  public final FrameLayout favouriteIconContainer;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final FrameLayout wrapper;

  /**
   * The wrapper parameter comes second in the argument list but is assigned last. Callers must
   * pass the views in parameter order, not field order.
   */
  protected MediaGridItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentContainer, FrameLayout wrapper, AppCompatImageView favouriteIcon,
      FrameLayout favouriteIconContainer, ImageView thumbnail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentContainer = contentContainer;
    this.favouriteIcon = favouriteIcon;
    this.favouriteIconContainer = favouriteIconContainer;
    this.thumbnail = thumbnail;
    this.wrapper = wrapper;
  }
}
