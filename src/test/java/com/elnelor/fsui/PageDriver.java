/*
 * Finds what a surface-drawn page shows by walking its control tree from page.root, recording each
 * control's text and its box in page pixels, then acts on those boxes through the page's own
 * onTouchDown and onTouchUp. all, texts and the text-based tap all rest on collect, which adds
 * each parent's offset as it descends. type taps a field and then works the shared keyboard key by
 * key. firstPage, message, toast and messageInput only read state the page already holds.
 */
package com.elnelor.fsui;

import com.elnelor.account.AppSetup;
import com.elnelor.common.CGRect;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a surface-drawn page as a user does, for tests: the texts it shows, a tap on the control
 * that shows a text, typing on the shared keyboard. Coordinates are the surface's pixels.
 */
public class PageDriver {
    /** A visible control with its text and its box on the surface. */
    static class Found {
        /**
         * Null when textOf finds no text for the control.
         */
        String text;
        /**
         * The control itself; type matches it by identity.
         */
        fsView view;
        /**
         * Absolute box in page pixels; a zero-height control still gets height 1.
         */
        CGRect box;
    }

    static String textOf(fsView v) {
        if (v instanceof fsButton) return ((fsButton) v).text;
        if (v instanceof fsLabel) return ((fsLabel) v).text;
        if (v instanceof fsCheckBox) return ((fsCheckBox) v).text;
        // An edit reports its current contents through getText.
        if (v instanceof fsEdit) return ((fsEdit) v).getText();
        // Any other kind of control counts as showing no text.
        return null;
    }

    static void collect(fsView parent, int x, int y, List<Found> out) {
        // A list places its rows itself: row i sits itemHeight × i below the list's top, whatever
        // the row's own y, and rows are added whether or not they are visible. With the list top
        // at 400 and rows 140 high, row 2 is at 680.
        if (parent instanceof fsListView) {
            fsListView list = (fsListView) parent;
            for (int i = 0; i < list.items.size(); i++) {
                fsItemView item = list.items.get(i);
                int top = y + i * list.itemHeight;
                add(item, x + item.bounds.x, top, out);
                collect(item, x, top, out);
            }
            return;
        }
        // Children are visited in list order and each is recorded before its own children, so
        // later entries are drawn later; an invisible child is skipped together with everything
        // under it.
        for (fsView child : parent.children) {
            if (!child.visible) continue;
            add(child, x + child.bounds.x, y + child.bounds.y, out);
            collect(child, x + child.bounds.x, y + child.bounds.y, out);
        }
    }

    static void add(fsView v, int x, int y, List<Found> out) {
        Found f = new Found();
        f.text = textOf(v);
        f.view = v;
        f.box = new CGRect(x, y, v.bounds.width, Math.max(v.bounds.height, 1));
        out.add(f);
    }

    static List<Found> all(BaseDialog page) {
        List<Found> out = new ArrayList<>();
        // The root starts at the page origin, so every box comes out in page pixels.
        collect(page.root, 0, 0, out);
        return out;
    }

    /** The first page of a surface, once it is drawn; then the test drives it alone. */
    public static BaseDialog firstPage(BaseSurfaceView view) throws Exception {
        // Creating the surface leads to currentDialog being set, which waitFor polls for;
        // destroying the surface afterwards leaves the test alone to drive the page.
        view.surfaceCreated(view.getHolder());
        AppSetup.waitFor(() -> view.currentDialog != null);
        view.surfaceDestroyed(view.getHolder());
        return view.currentDialog;
    }

    /** Every text the page shows, in drawing order. */
    public static List<String> texts(BaseDialog page) {
        List<String> out = new ArrayList<>();
        for (Found f : all(page)) {
            // Controls with null or empty text are left out.
            if (f.text != null && !f.text.isEmpty()) out.add(f.text);
        }
        return out;
    }

    /** The text of the open message box, "" when none is open. */
    public static String message(BaseDialog page) {
        if (page.msgView == null || !page.msgView.visible) return "";
        // Child 1 of the message view is read as the edit that holds the message.
        return ((fsEdit) page.msgView.children.get(1)).getText();
    }

    /** The toast text while it shows, else "". */
    public static String toast(BaseDialog page) {
        return page.toastLabel != null && page.toastLabel.visible ? page.toastLabel.text : "";
    }

    public static void tap(BaseDialog page, int x, int y) {
        // A tap is a down and an up at one point, with nothing in between.
        page.onTouchDown(x, y);
        page.onTouchUp(x, y);
    }

    static void tapBox(BaseDialog page, CGRect box) {
        // Uses integer halves: a box at (100, 200) of 600 by 60 is tapped at (400, 230).
        tap(page, box.x + box.width / 2, box.y + box.height / 2);
    }

    /** Taps the topmost visible control that shows text (a list row is tapped through its label). */
    public static void tap(BaseDialog page, String text) {
        List<Found> found = all(page);
        // Walks backwards so that the last-drawn match, the topmost, is tapped; a list row is
        // reached through its label, which is recorded as its child.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (text.equals(found.get(i).text)) {
                tapBox(page, found.get(i).box);
                return;
            }
        }
        // The message lists every text the page shows, to make clear what was there instead.
        throw new AssertionError("no control shows " + text + " in " + texts(page));
    }

    /** Taps the field, erases what it holds, types text on the shared keyboard and taps 确定. */
    public static void type(BaseDialog page, fsEdit field, String text) {
        // Every entry for the field is tapped, normally just one, to give it focus before any key.
        for (Found f : all(page)) {
            if (f.view == field) tapBox(page, f.box);
        }
        fsKeyBoard k = BaseDialog.keyBoard;
        // One backspace per current character, then the text, then a newline for done: an edit
        // holding ab and the text 1q give \b\b1q\n.
        String keys = "\b".repeat(field.getText().length()) + text + "\n";
        for (char c : keys.toCharArray()) {
            // Newline and backspace become the DONE and BACK labels; any other character must
            // equal a key label exactly, or no tap is made for it.
            String key = c == '\n' ? fsKeyBoard.DONE : c == '\b' ? fsKeyBoard.BACK : String.valueOf(c);
            // Every key in ROWS whose label matches is tapped at its centre: the keyboard's
            // corner, plus the row's left offset and col key widths and half a key across, plus r
            // key heights and half a key down.
            for (int r = 0; r < fsKeyBoard.ROWS.length; r++) {
                for (int col = 0; col < fsKeyBoard.ROWS[r].length; col++) {
                    if (fsKeyBoard.ROWS[r][col].equals(key)) {
                        tap(page, (int) (k.bounds.x + k.rowLeft(r) + k.keyWidth() * col + k.keyWidth() / 2),
                                (int) (k.bounds.y + k.keyHeight() * r + k.keyHeight() / 2));
                    }
                }
            }
        }
    }

    /** The input of the open message box. */
    public static fsEdit messageInput(BaseDialog page) {
        return page.msgView.input;
    }
}
