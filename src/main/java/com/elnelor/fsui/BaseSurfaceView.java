/*
 * Hosts full-screen UI on a SurfaceView. It draws a stack of dialog screens on its own render
 * thread, and only the top dialog, currentDialog, gets frames, touches, keys and messages.
 * surfaceCreated records the view size and starts the thread. run asks the subclass's onInit for
 * the first dialog and then loops drawFrame with a short pause. surfaceDestroyed stops the loop
 * and waits for it to end. pushDialog saves the current dialog and activates a new one, and
 * popDialog restores the last saved one; both are synchronized with drawFrame on the view, so a
 * frame never sees a half-changed stack.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elnelor.common.anUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Static, so it is shared by every instance. It is raised while a frame is drawn or the dialog
     * stack changes, and lowered after. It is no lock: drawFrame, pushDialog and popDialog hold
     * the view's own, so the stack never changes mid-frame.
     */
    public static AtomicBoolean drawing=new AtomicBoolean(false);
    private SurfaceHolder holder;
    /**
     * Made anew and started in surfaceCreated each time the surface is made, since a Java Thread
     * can be started only once.
     */
    private Thread renderThread = new Thread(this);
    protected Resources resources;
    protected Canvas canvas;
    public volatile boolean running;
    protected int width;
    protected int height;
    public BaseDialog currentDialog=null;
    List<BaseDialog> dialogStack=new ArrayList<BaseDialog>();

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 3 dp gives 4.5
     * + 0.5 = 5.0, so 5 px.
     */
    public int Dp2Px(float dp){
        final float scale = getResources().getDisplayMetrics().density;
        return (int)(dp*scale + 0.5f);
    }

    public BaseSurfaceView(Context context) {
        super(context);
        this.setKeepScreenOn(true);
        resources = this.getResources();
        holder = this.getHolder();
        holder.addCallback(this);
        yellowPaint =new Paint();
        yellowPaint.setColor(Color.YELLOW);
        redPaint =new Paint();
        redPaint.setColor(Color.RED);
        yellowPaint.setAntiAlias(true);
        setFocusable(true);
        this.setKeepScreenOn(true);
        // BaseDialog.surface is reached through the class, so it is shared; the most recently
        // constructed view is the one it holds.
        BaseDialog.surface = this;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Size is read here because surfaceChanged does nothing, so later size changes do not update
     * width, height or anUtils.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        height = this.getHeight();
        anUtils.displayWidth=width = this.getWidth();
        anUtils.displayHeight=height;
        running = true;
        renderThread = new Thread(this);
        renderThread.start(); //启动线程
    }

    /**
     * The render loop ends after the frame in progress, which is waited for.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        try {
            // Blocks the calling thread until the render loop returns; if interrupted, the
            // exception is swallowed and this may return before the thread ends.
            renderThread.join();
        } catch (InterruptedException e) {
        }
    }

    public void show(BaseDialog dialog, boolean dimmed) {
        currentDialog.dimmed = dimmed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before onInit has returned, or while the dialog is hidden or busy, touches are refused;
        // a refused ACTION_DOWN means Android sends this view no further events of that gesture.
        if (currentDialog == null) {
            return false;
        }
        if (!currentDialog.visible||currentDialog.busy) {
            return false;
        }
        int action = event.getAction();
        int x = (int)(event.getX());
        int y = (int)(event.getY());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                currentDialog.onTouchDown(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                currentDialog.onTouchMove(x, y);
                // Reports MOVE as unhandled, but the gesture still reaches this view because its
                // DOWN was accepted; actions other than DOWN, MOVE and UP are consumed without
                // reaching the dialog.
                return false;
            case MotionEvent.ACTION_UP:
                currentDialog.onTouchUp(x, y);
                return true;
        }
        return true;
    }

    /**
     * 让线程睡眠，阻塞指定毫秒数，用于控制帧率
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * 首先调用 onInit() 取得当前对话框，然后循环绘制每一帧。
     */

    public void run() {

        // Runs on the render thread. Until it returns, currentDialog is null and touches are
        // ignored. A surface made again keeps the dialog it showed.
        if(currentDialog==null) currentDialog=onInit();

        while (running) {
            long start = System.currentTimeMillis();
            try {
                // A failed frame is printed and the loop goes on to the next one.
                drawFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long endTime = System.currentTimeMillis();
            long diffTime = endTime - start;
            // Paces frames: a frame that took 12 ms is followed by 18 ms of sleep, giving about 30
            // ms per frame.
            if (diffTime < 50) {
                sleep((int)(30 - diffTime));
            }
        }
    }


    private Paint yellowPaint;
    private Paint redPaint;

    /**
     * 绘制一帧
     *
     */

    private synchronized void drawFrame() {
        drawing.compareAndSet(false,true);
        // lockCanvas can return null when the surface is not ready; the null check in finally then
        // skips unlocking.
        canvas = holder.lockCanvas();
        try{
            // Checked again after locking, because surfaceDestroyed may have cleared it meanwhile;
            // the canvas is then posted undrawn.
            if(running){
                canvas.save();
                currentDialog.onDraw(canvas);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(canvas!=null){
                holder.unlockCanvasAndPost(canvas);
            }
            drawing.compareAndSet(true,false);
        }

    }

    public void onMessage(int messageID, String data){
        // Requires a current dialog, so it must not be called before onInit has returned; the same
        // holds for handleKeyDown.
        currentDialog.onMessage(messageID, data);
    }

    public abstract BaseDialog onInit();

    synchronized void pushDialog(BaseDialog dialog){
        drawing.compareAndSet(false,true);
        try{
            // The new dialog becomes current before onActivate, so it is already receiving frames
            // and input when it activates.
            dialogStack.add(currentDialog);
            currentDialog=dialog;
            dialog.onActivate();
        }
        finally
        {
            drawing.compareAndSet(true,false);
        }
    }

    synchronized void popDialog(){
        // Popping an empty stack leaves the current dialog in place.
        if(dialogStack.size()==0){
            return;
        }
        drawing.compareAndSet(false,true);
        try{
            // Restores the most recently pushed dialog and calls its onActivate again.
            currentDialog=dialogStack.get(dialogStack.size()-1);
            dialogStack.remove(dialogStack.size()-1);
            currentDialog.onActivate();
        }
        finally
        {
            drawing.compareAndSet(true,false);
        }
    }

    public boolean handleKeyDown(int keyCode,KeyEvent event){
        return currentDialog.onKeyDown(keyCode,event);
    }
}
