package androidx.databinding;

import android.view.View;

import com.spacemushrooms.stickery.R;

import app.binding.ProDetailsModalBindingImpl;
import app.binding.SmartCutActivityBindingImpl;

/**
 * The mapper the data-binding step writes, which DataBindingUtil loads by this name: it makes the
 * binding for each bound layout, whose root carries the tag "layout/<layout name>_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (layoutId == R.layout.pro_details_modal) {
            checkTag(tag, "pro_details_modal");
            return new ProDetailsModalBindingImpl(component, view);
        }
        if (layoutId == R.layout.smart_cut_activity) {
            checkTag(tag, "smart_cut_activity");
            return new SmartCutActivityBindingImpl(component, view);
        }
        return null;
    }

    private static void checkTag(Object tag, String layoutName) {
        if (!("layout/" + layoutName + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + layoutName + " is invalid. Received: " + tag);
        }
    }

    /** No bound layout has a merge root, so none binds several views. */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/pro_details_modal_0".equals(tag)) {
            return R.layout.pro_details_modal;
        }
        if ("layout/smart_cut_activity_0".equals(tag)) {
            return R.layout.smart_cut_activity;
        }
        return 0;
    }

    /** The bindable ids the bindings notify: 0 for all properties, 5 for viewModel. */
    @Override
    public String convertBrIdToString(int id) {
        switch (id) {
            case 0: return "_all";
            case 5: return "viewModel";
            default: return null;
        }
    }
}
