/*
 * Resolves data-binding objects for this module's layouts. A static table turns the layout
 * resource id into a local constant, and getDataBinder checks the root view's tag before building
 * MediaGridItemBindingImpl. getLayoutId does the reverse, mapping a tag back to the resource id.
 * collectDependencies lists the data-binding library's base-adapter mapper alongside this one.
 */
package com.galteren.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import app.databinding.MediaGridItemBindingImpl;

/**
 * Knows only item_grid_picker_v2. Any other layout id yields null from both getDataBinder forms.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final int LAYOUT_ITEMGRIDPICKERV2 = 1;

    /**
     * SparseIntArray.get returns 0 for a missing key, so local layout constants must be above 0
     * for the "> 0" checks to tell known ids from unknown ones.
     */
    private static final SparseIntArray sLayoutIdCache = new SparseIntArray(1);

    static {
        sLayoutIdCache.put(R.layout.item_grid_picker_v2, LAYOUT_ITEMGRIDPICKERV2);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = sLayoutIdCache.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                // A known layout whose root view has no tag cannot be matched to a binding, so
                // this fails instead of returning null.
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_ITEMGRIDPICKERV2: {
                    // The tag must match exactly: "layout/item_grid_picker_v2_0" builds the
                    // binding, while a tag such as "layout/item_grid_picker_v2_1" reaches the
                    // IllegalArgumentException below.
                    if("layout/item_grid_picker_v2_0".equals(tag)) {
                        return new MediaGridItemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_grid_picker_v2 is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view,
                                              int layoutId) {
        // The array form never builds a binding. It returns null unless the layout is known and
        // the first view has no tag, in which case it throws.
        if(view == null || view.length == 0 || sLayoutIdCache.get(layoutId) <= 0 || view[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override
    public int getLayoutId(String tag) {
        // Any other tag, including null, gives 0, meaning no layout.
        return "layout/item_grid_picker_v2_0".equals(tag) ? R.layout.item_grid_picker_v2 : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Returns null for every id because this mapper defines no binding variable names.
        return null;
    }
}
