/*
 * Checks the surface-drawn fsui controls on a Robolectric application: typing on the keyboard
 * shared through BaseDialog.keyBoard, taps on list rows, one dialog shown over another, a surface
 * created again, and placement in design units. Every page comes from page, which sets a 640 by
 * 1137 design size on a 1280 by 2274 pixel page, so one design unit is two pixels. setUp must
 * first hand anUtils the resources and the same display size.
 */
package com.elnelor.fsui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.goodbaby.ReaderTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pages and controls used the way the account pages use them, on a 1280-pixel-wide surface. */
@RunWith(RobolectricTestRunner.class)
public class DialogControlsTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before page() builds anything, since controls are made with the resources and
        // display size set here.
        anUtils.setResources(context.getResources(), context.getPackageName(), "");
        anUtils.displayWidth = 1280;
        anUtils.displayHeight = 2274;
    }

    BaseDialog page() {
        BaseDialog d = new BaseDialog(context, context.getResources(), null, new CGRect(0, 0, 1280, 2274));
        // The design size is half the pixel size on both axes, so toPixels doubles: 70 units
        // become 140 pixels.
        d.setDesignSize(640, 1137);
        return d;
    }

    @Test
    public void typingOnTheSharedKeyboardReachesTheFocusedEdit() {
        BaseDialog d = page();
        fsEdit first = new fsEdit(d.makeCenterRect(320, 200, 380, 50), context, "edit.png", BaseDialog.keyBoard);
        fsEdit second = new fsEdit(d.makeCenterRect(320, 270, 380, 50), context, "edit.png", BaseDialog.keyBoard);
        d.addView(first);
        d.addView(second);
        // Both edits share the one static keyboard; it is added to the page so taps on its keys
        // reach it.
        d.addView(BaseDialog.keyBoard);

        // Typing into second after first shows that focus follows the tap and that the first edit
        // keeps its text.
        PageDriver.type(d, first, "1q");
        PageDriver.type(d, second, "2");

        assertEquals("1q", first.getText());
        assertEquals("2", second.getText());
    }

    @Test
    public void tapOnAListRowReachesItsListenerWithTheRowIndex() {
        BaseDialog d = page();
        fsListView list = new fsListView(d.makeCenterRect(320, 400, 640, 400));
        // 70 design units make every row 140 pixels high.
        list.itemHeight = (int) d.toPixels(70);
        d.addView(list);
        final List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            fsItemView item = new fsItemView(d.CGRectMake(0, 0, 640, 70), context);
            item.bindItem(i, new View.OnClickListener() {
                // The row index reaches the listener through the view's tag, as bindItem sets it.
                public void onClick(View v) { picked.add(StrCls.parseInt(v.getTag().toString())); }
            });
            list.addItemView(item);
        }

        // The list is centred at design (320, 400), pixel (640, 800), and is 800 pixels tall, so
        // its top is at 400; two 140-pixel rows plus half a row give 750, the middle of row 2.
        PageDriver.tap(d, 640, 400 + 140 * 2 + 70);

        assertEquals(List.of(2), picked);
    }

    @Test
    public void aDialogShownOverAnotherTakesTheTouchesUntilItIsClosed() {
        // Returns null because the test assigns currentDialog itself.
        BaseSurfaceView view = new BaseSurfaceView(context) {
            public BaseDialog onInit() { return null; }
        };
        final List<String> clicks = new ArrayList<>();
        BaseDialog first = page(), second = page();
        first.addButton("", 320, 500, 200, 100, "", "", new View.OnClickListener() {
            public void onClick(View v) { clicks.add("first"); }
        });
        second.addButton("", 320, 500, 200, 100, "", "", new View.OnClickListener() {
            public void onClick(View v) { clicks.add("second"); }
        });
        // Touches go to currentDialog; both buttons sit at the same spot, so the listener that
        // runs shows which dialog took the tap.
        view.currentDialog = first;

        // Pixel (640, 1000) is design (320, 500), the spot where both buttons were placed.
        ReaderTest.tap(view, 640, 1000);
        first.showDialog(second, true);
        ReaderTest.tap(view, 640, 1000);
        second.closeDialog();
        ReaderTest.tap(view, 640, 1000);

        assertEquals(List.of("first", "second", "first"), clicks);
    }

    @Test
    public void aSurfaceMadeAgainKeepsItsPage() throws Exception {
        BaseSurfaceView view = new BaseSurfaceView(context) {
            public BaseDialog onInit() { return page(); }
        };
        // firstPage creates the surface, waits for a page and destroys the surface; the second
        // call repeats all of that and must get the same page object.
        BaseDialog first = PageDriver.firstPage(view);
        // as when the app returns from the background
        assertEquals(first, PageDriver.firstPage(view));
    }

    @Test
    public void controlsArePlacedInDesignUnits() {
        BaseDialog d = page();
        fsLabel centred = d.addLabel("title", d.makeCenterRect(d.center.x, 60, 300, 30), Color.BLACK, 24, 0);
        fsLabel fromLeft = d.addLabel("text", d.CGRectMake(50, 100, 350, 30), Color.BLACK, 20, -1);

        // Each design value doubles: the centred 300 by 30 label at (320, 60) becomes 600 by 60
        // pixels with its corner at (640 − 300, 120 − 30) = (340, 90), and the left label at (50,
        // 100) starts at (100, 200).
        assertEquals(List.of(340, 90, 600, 60), List.of(centred.bounds.x, centred.bounds.y, centred.bounds.width, centred.bounds.height));
        assertEquals(List.of(100, 200, 700, 60), List.of(fromLeft.bounds.x, fromLeft.bounds.y, fromLeft.bounds.width, fromLeft.bounds.height));
    }
}
