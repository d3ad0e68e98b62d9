/*
 * A tappable view that draws a normal or pressed bitmap with text over it. Touch down marks it
 * pressed; touch up acts only if it is still pressed. It then returns to normal and calls onClick
 * with a temporary View carrying the tag, or with null when there is no tag. Only when no listener
 * is set does it send messageWhat and the tag through the handler. When dialog is set, each touch
 * is logged to it.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;

public class fsButton extends fsView {
    public fsButton(CGRect rect, Context context) {
        super(rect);
        this.context=context;
        textColor = Color.WHITE;
        // Large screens get the smaller base size; anUtils.scaleSize adjusts it again at draw
        // time.
        textSize = anUtils.isLargeScreen()?13:20;
    }
    Context context;
    Bitmap normalImage;
    Bitmap pressedImage;
    public String text;
    Handler handler;
    public int messageWhat=0;
    public int lineMode=1;
    public BaseDialog dialog=null;
    public int textSize;
    public int textColor;

    public void setMessage(Handler handler,int msg,String tag){
        this.handler=handler;
        this.messageWhat=msg;
        setTag(tag);
    }

    public void setNormalImage(String path){
        // Scaled to the layout size at call time, so the layout must be final before images are
        // set.
        normalImage = scaleBitmapPath(path,this.Layout.width,this.Layout.height);
    }

    public void setPressedImage(String path){
        pressedImage = scaleBitmapPath(path,this.Layout.width,this.Layout.height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(visible==false)
            return;
        try {
            if (getState() == STATE_NORMAL) {
                if (normalImage != null) {
                    drawBitmap(canvas, normalImage);
                }
            }
            if (getState() == STATE_PRESSED) {
                if (pressedImage != null) {
                    drawBitmap(canvas, pressedImage);
                }
            }

            if(lineMode==1) {
                drawText(text, canvas, Layout.paddingLeft, Screen.offsetY, Layout.width, this.textColor, anUtils.scaleSize(this.textSize), 0);
            }else{
                // Any lineMode other than 1 splits the text at commas and stacks the parts 40 px
                // apart around the center.
                String[] lines= StrCls.split(text,",");
                for(int i=0;i<lines.length;i++){
                    // Integer division centers the block: with 3 parts, 3/2*40 = 40, so offsets
                    // are -40, 0 and 40; with 2 parts they are -40 and 0.
                    drawText(lines[i], canvas, Layout.paddingLeft, Screen.offsetY+i*40-lines.length/2*40, Layout.width, this.textColor, anUtils.scaleSize(this.textSize), 0);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }



    @Override
    public boolean onTouchDown(int X, int Y) {
        this.setState(STATE_PRESSED);
        if(dialog!=null){
            dialog.log(String.format("button down:%d(%d,%d)", getState(), X, Y));
        }
        return super.onTouchDown(X, Y);
    }
    public View.OnClickListener onClick=null;
    @Override
    public boolean onTouchUp(int X, int Y) {
        if(dialog!=null) {
            dialog.log(String.format("button up:%d(%d,%d)",getState(),X,Y));
        }
        // A release without a prior press is consumed and does nothing.
        if(getState()!=STATE_PRESSED)
            return true;
        if(dialog!=null) {
            dialog.log("button click");
        }
        this.setState(STATE_NORMAL);
        if(onClick!=null){
            if(dialog!=null) {
                dialog.log("button on click");
            }
            View view=null;
            if(StrCls.isEmpty(this.getTag())==false){
                view=new View(context);
                view.setTag(this.getTag());
            }
            onClick.onClick(view);
            // The listener takes priority; when both are set, the handler gets no message.
            return true;
        }
        if(handler!=null)
            sendMessage(handler,messageWhat,getTag());
        return true;
    }
}
