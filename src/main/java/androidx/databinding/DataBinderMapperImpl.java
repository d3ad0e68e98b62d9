/*
 * Turns a layout id into the binding for that layout. Each of the six bound layouts gets a new
 * binding built from the given component and inflated root view, and every other id gets null. The
 * array and tag lookups answer nothing, and only the _all BR id has a name.
 */
package androidx.databinding;

import android.view.View;

import com.elnelor.goodbaby.BR;
import com.elnelor.goodbaby.R;
import com.elnelor.goodbaby.databinding.ActivityReadBinding;
import com.elnelor.goodbaby.databinding.ActivityRegisterBinding;
import com.elnelor.goodbaby.databinding.ActivityScanPayBinding;
import com.elnelor.goodbaby.databinding.ActivityTestReadyBinding;
import com.elnelor.goodbaby.databinding.ActivityTrackBinding;
import com.elnelor.goodbaby.databinding.ActivityVideoBinding;

/**
 * The mapper DataBindingUtil loads by this name: it makes the binding of each of the six bound
 * layouts from the inflated root. Written by hand, as the build runs no data-binding compiler.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_read) {
            return new ActivityReadBinding(component, view);
        } else if (layoutId == R.layout.activity_register) {
            return new ActivityRegisterBinding(component, view);
        } else if (layoutId == R.layout.activity_scan_pay) {
            return new ActivityScanPayBinding(component, view);
        } else if (layoutId == R.layout.activity_test_ready) {
            return new ActivityTestReadyBinding(component, view);
        } else if (layoutId == R.layout.activity_track) {
            return new ActivityTrackBinding(component, view);
        } else if (layoutId == R.layout.activity_video) {
            return new ActivityVideoBinding(component, view);
        }
        // A layout without a branch here gets null, so a new bound layout needs its own branch and
        // binding class.
        return null;
    }

    // The screens only call DataBindingUtil.setContentView with single-root layouts, which binds
    // one view by its layout id: the array and tag lookups are never asked.
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // 0 stands for no layout matching the tag, whatever the tag is.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Every other BR id gives null, as only _all is named here.
        return id == BR._all ? "_all" : null;
    }
}
