/*
 * Holds one page's controls under a root fsView and hands the surface's draw and touch calls to
 * it, first hiding the wait spinner and toast once their time is up. Layout takes two steps:
 * setDesignSize fixes scale and center, then the add and rect builders turn design units into
 * pixel rects for the controls. Message boxes, the wait overlay and the toast are ordinary
 * children of root, kept in fields so they can be replaced or removed later. Page changes go
 * through the static surface's stack, and requests for the activity go out as Handler messages.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.common.CGPoint;
import com.elnelor.common.CGRect;
import com.elnelor.common.anUtils;

/**
 * One page drawn on a BaseSurfaceView, which stacks the pages and passes touches, keys and
 * messages to the current one. A page is laid out in design units: setDesignSize(640, h) maps
 * the design width onto the width of the surface, and the rect builders (makeCenterRect,
 * CGRectMake, ...) turn design units into the pixel rects that the controls take.
 */
public class BaseDialog {
    /** Surface that shows the pages; set when it is created. */
    static BaseSurfaceView surface;
    /** Keyboard shared by all pages. Each page that types adds it as a control. */
    public static fsKeyBoard keyBoard;
    /** Empty control that pages may add; it draws nothing. */
    public static final fsView DEFAULT_LAYER = new fsView(new CGRect(0, 0, 0, 0));

    public Context context;
    public Resources resources;
    /**
     * Receives the messages this page sends, such as the request code when the first page closes
     * and the URL from openUrl.
     */
    public Handler handler;
    /** The page box: the rect given until setDesignSize, then (0,0,w,h) in design units. */
    public CGRect screen;
    /** Design centre in x,y and design size in width,height. */
    public CGRect dialogRect;
    public CGPoint center;
    /**
     * busy is set by showWaiting and cleared by hideWaiting; allowExit stays true only for a page
     * that is never passed to showDialog.
     */
    public boolean visible = true, busy = false, dimmed = false, allowExit = true;
    public int labelFontSize, titleFontSize;
    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDialog();
        }
    };

    /** Pixels per design unit. */
    float scale = 1;
    /**
     * Parent of every control on the page, spanning the whole display in pixels; all drawing and
     * touches pass through it.
     */
    fsView root;
    /**
     * Drawn at 0,0 under the controls; stays null until setBackgroundImage is called.
     */
    Bitmap background;
    fsMsgView msgView;
    fsWaitView waitView;
    fsLabel waitLabel, toastLabel;
    /**
     * Clock times in milliseconds; onDraw hides the spinner and the toast once the current time
     * passes them.
     */
    long waitUntil, toastUntil;

    /**
     * screen keeps rect only until setDesignSize; until then scale is 1 and center is null, so
     * setCaption, openMessage, showToast and showWaiting(String) need setDesignSize first.
     */
    public BaseDialog(Context context, Resources resources, Handler handler, CGRect rect) {
        this.context = context;
        this.resources = resources;
        this.handler = handler;
        this.screen = rect;
        root = new fsView(new CGRect(0, 0, anUtils.displayWidth, anUtils.displayHeight));
        // Only the first page builds the keyboard; later pages reuse it. With a 1920-pixel-high
        // display it starts at y 1440 and is 480 pixels tall.
        if (keyBoard == null) {
            // The bottom quarter of the surface.
            keyBoard = new fsKeyBoard(new CGRect(0, anUtils.displayHeight * 3 / 4f, anUtils.displayWidth, anUtils.displayHeight / 4f));
        }
        // Large screens get smaller design sizes for titles and labels.
        titleFontSize = isPad() ? 18 : 24;
        labelFontSize = isPad() ? 16 : 20;
    }

    // ---- layout ----

    public void setDesignSize(int width, int height) {
        // With a 1080-pixel-wide display and a design width of 640, scale is 1.6875 pixels per
        // unit.
        scale = anUtils.displayWidth / (float) width;
        screen = new CGRect(0, 0, width, height);
        // Integer halves: a 640x1136 design gives (320, 568, 640, 1136).
        dialogRect = new CGRect(width / 2, height / 2, width, height);
        center = new CGPoint(width / 2, height / 2);
    }

    /** Design units to pixels. */
    public float toPixels(int value) {
        return value * scale;
    }

    /** Pixel rect of a box whose centre is at x,y (design units). */
    public CGRect makeCenterRect(int x, int y, int w, int h) {
        // At scale 1.6875, (320, 60, 300, 30) becomes x 286.875, y 75.9375, width 506.25, height
        // 50.625.
        return new CGRect((x - w / 2f) * scale, (y - h / 2f) * scale, w * scale, h * scale);
    }

    /** Pixel rect of a box whose top-left is at x,y (design units). */
    public CGRect CGRectMake(int x, int y, int w, int h) {
        return new CGRect(x * scale, y * scale, w * scale, h * scale);
    }

    /** The same answer as anUtils.isLargeScreen. */
    public boolean isPad() { return anUtils.isLargeScreen(); }

    public void setBackgroundImage(String name) {
        // The bitmap is scaled to the design size in pixels, so a 640-unit width becomes the full
        // 1080 pixels at scale 1.6875.
        background = anUtils.scaleBitmapPath(name, toPixels(screen.width), toPixels(screen.height));
    }

    /** Title at the top centre. */
    public void setCaption(String text) {
        // Centred horizontally at design y 60, in a 300x30 box.
        addLabel(text, makeCenterRect(center.x, 60, 300, 30), Color.BLACK, titleFontSize, 0);
    }

    /** Back button at the top-left that closes this page. */
    public void addBackButton() {
        int size = isPad() ? 60 : 100;
        // Centring at half the size puts the button's top-left at the page's origin: 60 units
        // square on large screens, 100 otherwise.
        addButton("", size / 2, size / 2, size, size, "btn_backhome.png", "btn_backhome.png", closeListener);
    }

    /** Refills Layout and Screen of every control from its rect. */
    public void buildDisplayLayout() {
        // Only root's direct children are refreshed; the controls inside a message box keep their
        // own layout.
        for (fsView v : root.children) v.updateLayout();
    }

    // ---- controls (x,y is the centre, all in design units) ----

    public void addView(fsView view) {
        // Goes through addChild, so adding a control that is already there moves it to the top.
        root.addChild(view);
    }

    public fsButton addButton(String text, int x, int y, int w, int h, String normalImage, String pressedImage, View.OnClickListener listener) {
        fsButton button = new fsButton(makeCenterRect(x, y, w, h), context);
        button.text = text;
        button.setNormalImage(normalImage);
        button.setPressedImage(pressedImage);
        button.onClick = listener;
        addView(button);
        return button;
    }

    /** align 0 centres the text, -1 starts it at the left. */
    public fsLabel addLabel(String text, CGRect rect, int textColor, int fontSize, int align) {
        fsLabel label = new fsLabel(rect);
        label.text = text;
        label.textColor = textColor;
        label.textSize = fontSize;
        label.align = align;
        addView(label);
        return label;
    }

    public fsImage addImage(String name, int x, int y, int w, int h) {
        fsImage image = new fsImage(makeCenterRect(x, y, w, h));
        image.setImagePath(name);
        addView(image);
        return image;
    }

    /** Wrapped, read-only text; lines start at the left of the box. */
    public void addTextView(String text, int x, int y, int w, int h) {
        // An fsEdit with no background image and no keyboard, so it only shows text.
        fsEdit box = new fsEdit(makeCenterRect(x, y, w, h), context, "", null);
        box.multiLine = true;
        box.editable = false;
        box.setText(text);
        addView(box);
    }

    /** Button drawn as blue text only. */
    public void addTextLink(String text, int x, int y, int w, int h, View.OnClickListener listener) {
        // Both image names are empty, so the button shows only its text.
        addButton(text, x, y, w, h, "", "", listener).textColor = Color.BLUE;
    }

    // ---- messages ----

    /** Box with OK and Cancel; the box may also take a typed input. */
    public fsMsgView showMessage(String title, String message, View.OnClickListener ok, View.OnClickListener cancel) {
        return openMessage(title, message, ok, cancel, true);
    }

    /** Box with the message and an OK button that calls listener. */
    public void showMessage(String message, View.OnClickListener listener) {
        openMessage("提示", message, listener, null, false);
    }
    public void showMessage(String message) { showMessage(message, null); }

    // One box at a time: a new one replaces the last. The keyboard goes above it, hidden until
    // the box's input is touched.
    fsMsgView openMessage(String title, String message, View.OnClickListener ok, View.OnClickListener cancel, boolean withCancel) {
        // Removing the previous box keeps at most one on the page.
        if (msgView != null) root.children.remove(msgView);
        msgView = new fsMsgView(makeCenterRect(center.x, center.y, 560, 360), context, title, message, ok, cancel, withCancel);
        addView(msgView);
        keyBoard.visible = false;
        // Added after the box, so the keyboard is drawn above it and gets touches first; adding it
        // again only moves it to the top.
        addView(keyBoard);
        return msgView;
    }

    /** Short text near the bottom for two seconds. */
    public void showToast(String text) {
        if (toastLabel == null) {
            // The rect is built once, on the first call, from the design size at that time: with a
            // height of 1136 its centre sits at y 986.
            toastLabel = new fsLabel(makeCenterRect(center.x, screen.height - 150, 600, 40));
        }
        toastLabel.text = text;
        toastLabel.visible = true;
        // Each call restarts the two-second timer and moves the label to the top again; onDraw
        // hides it once the time has passed.
        toastUntil = System.currentTimeMillis() + 2000;
        addView(toastLabel);
    }

    // ---- busy ----

    public void showWaiting(String text) {
        // A 30-second timeout in a 300x80 box at the design centre.
        showWaiting(text, 30, makeCenterRect(center.x, center.y, 300, 80));
    }

    /**
     * Shows the spinner and the text in the pixel rect and ignores touches until hideWaiting, or
     * until timeout seconds have passed.
     */
    public void showWaiting(String text, int timeout, CGRect rect) {
        waitView = new fsWaitView("loading.png", rect);
        // The text box has the spinner's size and sits directly below it.
        waitLabel = new fsLabel(new CGRect(rect.x, rect.getBottom(), rect.width, rect.height));
        waitLabel.text = text;
        addView(waitView);
        addView(waitLabel);
        // The long literal keeps the product in long arithmetic: 30 seconds gives 30000 ms.
        waitUntil = System.currentTimeMillis() + timeout * 1000L;
        busy = true;
    }

    public void hideWaiting() {
        // The null checks let this run when nothing is shown, as happens when onDraw has already
        // hidden the spinner.
        if (waitView != null) root.children.remove(waitView);
        if (waitLabel != null) root.children.remove(waitLabel);
        waitView = null;
        waitLabel = null;
        busy = false;
    }

    // ---- navigation ----

    /** Shows dialog over this page until it is closed. */
    public void showDialog(BaseDialog dialog, boolean dimmed) {
        // Clearing allowExit makes the back key close this page through onKeyDown instead of
        // leaving the activity.
        dialog.allowExit = false;
        surface.pushDialog(dialog);
        surface.show(dialog, dimmed);
    }

    /** Returns to the page below; the first page has none, so the activity closes (anUtils.requestCodeBase). */
    public void closeDialog() {
        // An empty stack means this is the first page, so the activity is told to close.
        if (surface.dialogStack.isEmpty()) sendMessage(handler, anUtils.requestCodeBase, "");
        surface.popDialog();
    }

    /** The activity opens the URL (anUtils.msgOpenUrl). */
    public void openUrl(String url) {
        // The URL travels as msg.obj.
        sendMessage(handler, anUtils.msgOpenUrl, url);
    }

    /** What the withdraw button opens needs the account pages: the opener hands its withdrawAction on. */
    public View.OnClickListener withdrawAction;
    public void showWithdrawDialog() {
        // The action is called with a null view.
        if (withdrawAction != null) withdrawAction.onClick(null);
    }

    public void sendMessage(Handler handler, int what, String obj) {
        fsView.sendMessage(handler, what, obj);
    }

    public void log(String text) {
        Log.d("BaseDialog", text);
    }

    // ---- overridables, called by BaseSurfaceView ----

    /** Reloads what the page shows; called when the page becomes current. */
    public void refreshData() {
    }

    public void onActivate() {
        // By default, becoming current only reloads data.
        refreshData();
    }

    /** Returns true when the message was handled. */
    public boolean onMessage(int messageId, String text) {
        // The base page handles no message.
        return false;
    }

    /**
     * The back key counts as handled, so the activity then looks at allowExit. Only the first page
     * allows it; a page shown over another closes as its back button does, once the activity has
     * looked.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !allowExit) handler.post(this::closeDialog);
        // Keys other than back return false and are left to the activity.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    public void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // Time limits are checked only when a frame is drawn, and before root draws, so an expired
        // spinner or toast never shows in that frame.
        if (waitView != null && now > waitUntil) hideWaiting();
        if (toastLabel != null && now > toastUntil) toastLabel.visible = false;
        // Drawn in order: white, then the background, then the controls on top.
        canvas.drawColor(Color.WHITE);
        if (background != null) canvas.drawBitmap(background, 0, 0, null);
        root.onDraw(canvas);
    }

    public void onTouchDown(int x, int y) {
        // Touch points are surface pixels; root picks the control under them and passes on
        // coordinates relative to it.
        root.onTouchDown(x, y);
    }

    public void onTouchMove(int x, int y) {
        root.onTouchMove(x, y);
    }

    public void onTouchUp(int x, int y) {
        root.onTouchUp(x, y);
    }
}
