/*
 * Places an FSSwitch with two items in a bare activity and presses item 1. The press must move the
 * selection and call the switch listener exactly once, reporting index 1. anUtils.setResources is
 * pointed at the activity's resources before the switch is built.
 */
package com.elnelor.uictrl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.anUtils;
import com.elnelor.goodbaby.ReaderTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The reader's setting switch: placed in dp, tapped in view pixels. */
@RunWith(RobolectricTestRunner.class)
public class FSSwitchTest {
    @Test
    public void aTapMovesTheSelectionAndTheSwitchReportsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        anUtils.setResources(activity.getResources(), activity.getPackageName(), "");
        ConstraintLayout layout = new ConstraintLayout(activity);
        layout.setId(View.generateViewId());
        activity.setContentView(layout);
        final FSSwitch fs = new FSSwitch(activity, "blackcolor,blackcolor", "slow,fast", 130, 20, 150, 50, layout);
        final List<Integer> reported = new ArrayList<>();
        fs.setOnSwitchListener(new View.OnClickListener() {
            public void onClick(View v) { reported.add(fs.getSelectedIndex()); }
        });
        // Lets the pending layout work run, so the press lands on a switch already placed in view
        // pixels.
        shadowOf(Looper.getMainLooper()).idle();

        ReaderTest.press(fs, 1);

        // List.of(1) also proves the listener fired only once, and after the selection had moved.
        assertEquals(List.of(1), reported);
        assertEquals(1, fs.getSelectedIndex());
    }
}
