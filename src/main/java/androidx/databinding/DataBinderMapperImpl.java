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
    private static final String[] LAYOUT_NAMES = {"activity_read", "activity_register",
            "activity_scan_pay", "activity_test_ready", "activity_track", "activity_video"};
    private static final int[] LAYOUT_IDS = {R.layout.activity_read, R.layout.activity_register,
            R.layout.activity_scan_pay, R.layout.activity_test_ready, R.layout.activity_track,
            R.layout.activity_video};

    public DataBinderMapperImpl() {
    }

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
        return null;
    }

    /** Every bound layout has a single root, so only a one-view array can be bound. */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if (views == null || views.length != 1) {
            return null;
        }
        return getDataBinder(component, views[0], layoutId);
    }

    /** The tag of a bound layout's root, "layout/<name>_0", gives that layout's id; else 0. */
    @Override
    public int getLayoutId(String tag) {
        if (tag != null && tag.startsWith("layout/") && tag.endsWith("_0")) {
            String name = tag.substring("layout/".length(), tag.length() - 2);
            for (int i = 0; i < LAYOUT_NAMES.length; i++) {
                if (LAYOUT_NAMES[i].equals(name)) {
                    return LAYOUT_IDS[i];
                }
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == BR._all ? "_all" : null;
    }
}
