/*
 * Concrete data binding for the media grid cell. It turns the picker model's favourite and
 * selected flags into view state. setPicker or invalidateAll marks a dirty bit and asks for a
 * rebind. executeBindings later takes a snapshot of those bits, clears them, and re-applies the
 * icon drawable, the tint, the container visibility and the thumbnail. mDirtyFlags is shared
 * across these calls under a lock on this object.
 */
package app.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galteren.app.R;

public class MediaGridItemBindingImpl extends MediaGridItemBinding  {

    /**
     * Maps the container ID to slot 5 of the bindings array; that slot becomes the wrapper field.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.container, 5);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;

    public MediaGridItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Collects the views into a six-slot array. Slot 0 is the RelativeLayout root and slots 1
        // to 5 feed the base constructor by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private MediaGridItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means onFieldChange never receives observable field events from
        // this binding.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[5]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.ImageView) bindings[1]
            );
        // Tags are cleared on each bound view once its reference is held. setRootTag then attaches
        // this binding to the root.
        this.contentContainer.setTag(null);
        this.favouriteIcon.setTag(null);
        this.favouriteIconContainer.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.thumbnail.setTag(null);
        setRootTag(root);
        // Sets mDirtyFlags to 0x4, replacing the all-ones initial value assigned when the super
        // constructor returned, so the first pass applies every view state.
        invalidateAll();
    }

    /**
     * Overwrites rather than ORs the flags. Any pending 0x2 bit from setPicker is replaced by 0x4,
     * which the 0x6 mask in executeBindings still covers.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Reports true whenever any dirty bit remains. Right after construction this holds, because of
     * the 0x4 bit, until executeBindings clears it.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * ID 2 sets the position and ID 1 sets the picker; any other ID returns false. Casting to int
     * unboxes the value, so a null or a non-Integer object throws.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setPosition((int) variable);
        }
        else if (1 == variableId) {
            setPicker((com.galteren.app.obj.model.VMMediaGridPicker) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets bit 0x2, notifies property 1 (the same ID that setVariable routes to this setter), then
     * schedules a rebind.
     */
    public void setPicker(@Nullable com.galteren.app.obj.model.VMMediaGridPicker Picker) {
        this.mPicker = Picker;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Stores the value only. It sets no dirty bit and requests no rebind, and executeBindings does
     * not read mPosition.
     */
    public void setPosition(int position) {
        this.mPosition = position;
    }

    @Override
    protected boolean onFieldChange(
        int localFieldId,
        Object object,
        int fieldId
    ) {
        return false;
    }

    /**
     * Copies and clears the flags under the lock, so a setter that runs during this pass marks
     * bits for the next pass instead of losing them.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean picker_favourite = false;
        boolean picker_selected = false;
        int picker_favourite_contentContainer_backgroundTint_contentContainer_backgroundTintList_favouriteIcon_colorFilter_colorFilterInt = 0;
        com.galteren.app.obj.model.VMMediaGridPicker picker = mPicker;
        int picker_favourite_favouriteIconContainerAndroidVisibleGoneFavouriteIconContainerAndroidVisibleGone = 0;
        int picker_selected_selectedVisibleGoneSelectedVisibleGone = 0;
        android.graphics.drawable.Drawable picker_favourite_favouriteIconAndroidSrcContextContextGetDrawableFavouriteIconAndroidSrcContextContextGetDrawablePickerFavouriteIcStarFill = null;

        // The 0x6 mask combines the 0x2 bit from setPicker and the 0x4 bit from invalidateAll, so
        // either one triggers a recompute.
        if ((dirtyFlags & 0x6L) != 0) {



                // A null picker leaves both flags false. The cell then shows the outline star
                // tinted with postActivityActionIconColor, and hides both containers.
                if (picker != null) {
                    // read picker.favourite
                    picker_favourite = picker.isFavourite();
                    // read picker.selected
                    picker_selected = picker.isSelected();
                }
            if((dirtyFlags & 0x6L) != 0) {
                if(picker_favourite) {
                        dirtyFlags |= 0x540L;
                }
                else {
                        dirtyFlags |= 0x2a0L;
                }
            }
            if((dirtyFlags & 0x6L) != 0) {
                if(picker_selected) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read picker.favourite ? @color/colorAccent : @color/postActivityActionIconColor
                picker_favourite_contentContainer_backgroundTint_contentContainer_backgroundTintList_favouriteIcon_colorFilter_colorFilterInt = ViewDataBinding.getColorFromResource(favouriteIcon, picker_favourite ? R.color.colorAccent : R.color.postActivityActionIconColor);
                // read picker.favourite ? @drawable/ic_star_fill : @drawable/ic_star_outline
                picker_favourite_favouriteIconAndroidSrcContextContextGetDrawableFavouriteIconAndroidSrcContextContextGetDrawablePickerFavouriteIcStarFill = androidx.appcompat.content.res.AppCompatResources.getDrawable(favouriteIcon.getContext(), picker_favourite ? R.drawable.ic_star_fill : R.drawable.ic_star_outline);
                // read picker.favourite ? View.VISIBLE : View.GONE
                picker_favourite_favouriteIconContainerAndroidVisibleGoneFavouriteIconContainerAndroidVisibleGone = picker_favourite ? View.VISIBLE : View.GONE;
                // read picker.selected ? View.VISIBLE : View.GONE
                picker_selected_selectedVisibleGoneSelectedVisibleGone = picker_selected ? View.VISIBLE : View.GONE;
        }
        // Example: with favourite true and selected false, the icon becomes ic_star_fill tinted
        // colorAccent, favouriteIconContainer is VISIBLE and contentContainer is GONE.
        if ((dirtyFlags & 0x6L) != 0) {

            this.contentContainer.setVisibility(picker_selected_selectedVisibleGoneSelectedVisibleGone);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.favouriteIcon, picker_favourite_favouriteIconAndroidSrcContextContextGetDrawableFavouriteIconAndroidSrcContextContextGetDrawablePickerFavouriteIcStarFill);
            this.favouriteIconContainer.setVisibility(picker_favourite_favouriteIconContainerAndroidVisibleGoneFavouriteIconContainerAndroidVisibleGone);
            // The thumbnail loader receives the picker even when it is null, together with the
            // favourite icon view.
            com.galteren.app.adapter.MediaGridItemBinder.loadThumbnail(this.thumbnail, picker, this.favouriteIcon);
            // ImageView.setImageTintList exists only from API 21, so older devices keep the
            // drawable untinted.
            if(getBuildSdkInt() >= 21) {
                this.favouriteIcon.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(picker_favourite_contentContainer_backgroundTint_contentContainer_backgroundTintList_favouriteIcon_colorFilter_colorFilterInt));
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
