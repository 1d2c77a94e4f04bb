/*
 * Gives the data binding runtime this module's lookups. It creates no bindings of its own and
 * chains to the base adapters mapper through collectDependencies. It maps binding ids to property
 * names and layout tags to layout ids. Both getDataBinder overloads only check tag requirements
 * and then return null.
 */
package com.vallezo.android.sdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * The array is empty, so get returns 0 for every layout id and neither tag check can throw.
     */
    private static final SparseIntArray requiresTag = new SparseIntArray(0);

    @Override public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> deps = new ArrayList<>(1);
        deps.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return deps;
    }

    /**
     * Returns null for ids outside 0 to 11, because SparseArray.get returns null for absent keys.
     */
    @Override public String convertBrIdToString(int localId) {
        return BrIdNames.names.get(localId);
    }

    @Override public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (requiresTag.get(layoutId) > 0 && view.getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override public int getLayoutId(String tag) {
        // A null tag yields 0, and so does an unknown tag. The map is empty, so every tag
        // currently resolves to 0.
        if (tag == null) return 0;
        Integer v = LayoutIdMap.layoutIds.get(tag);
        return v == null ? 0 : v;
    }

    @Override public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Null and empty arrays are ruled out before views[0] is read.
        if (views != null && views.length != 0 && requiresTag.get(layoutId) > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    private static class BrIdNames {
        static final SparseArray<String> names = new SparseArray<>(12);
        static {
            names.put(0, "_all");
            names.put(1, "detailedState");
            names.put(2, "disableReason");
            names.put(3, "imageState");
            names.put(4, "password");
            names.put(5, "scanResult");
            names.put(6, "security");
            names.put(7, "securityMode");
            names.put(8, "securityString");
            names.put(9, "signalLevel");
            names.put(10, "wifiConfiguration");
            names.put(11, "wifiInfo");
        }
    }

    private static class LayoutIdMap {
        static final HashMap<String, Integer> layoutIds = new HashMap<>(0);
    }
}
