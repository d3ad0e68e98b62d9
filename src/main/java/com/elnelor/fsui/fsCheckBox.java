/*
 * Check box that draws a square image, checked or unchecked, at its left and the text in the
 * remaining width. Touch down flips the state only when toggleable, then calls onClick with a
 * tagged View (null if untagged) and consumes the touch. Without a listener, the touch goes to the
 * base class.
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

public class fsCheckBox extends fsView {
    String text;
    Context context;
    Bitmap checkedImage;
    Bitmap uncheckedImage;
    int textSize;
    View.OnClickListener onClick=null;
    public boolean checked;
    public boolean toggleable;
    public int textColor;
    Handler handler;

    public fsCheckBox(CGRect rect,Context context,String uncheckedImage,String checkedImage,String text,int textSize)
    {
        super(rect);
        this.context=context;
        this.textSize=textSize;
        this.text=text;
        // Both images are squares of the rect's height, so the icon fills the box's height.
        this.uncheckedImage=scaleBitmapPath(uncheckedImage,rect.height,rect.height);
        this.checkedImage=scaleBitmapPath(checkedImage,rect.height,rect.height);
        textColor = Color.BLACK;
        checked=false;
    }

    public void setClickListener(View.OnClickListener onClick){
        this.onClick=onClick;
    }

    /**
     * Changes state without calling the listener.
     */
    public void setChecked(boolean isChecked){
        this.checked=isChecked;
    }

    @Override
    public void onDraw(Canvas c) {
        if(checked){
            drawBitmap(c,checkedImage,Layout.paddingLeft,Layout.paddingTop);
        }else{
            drawBitmap(c,uncheckedImage,Layout.paddingLeft,Layout.paddingTop);
        }
        // Text starts after the icon: in a 300×40 box, it begins 40 px in and gets 260 px of
        // width.
        drawText(text,c,Layout.paddingLeft+Layout.height,Screen.offsetY,Layout.width-Layout.height,textColor,anUtils.scaleSize(textSize),-1);
    }
    @Override
    public boolean onTouchDown(int X, int Y) {
        // Flips before the listener runs, so the listener reads the new value.
        if(toggleable){
            checked=!checked;
        }
        if(onClick!=null){
            View view=null;
            if(StrCls.isEmpty(this.getTag())==false){
                view=new View(context);
                view.setTag(this.getTag());
            }
            onClick.onClick(view);
            return true;
        }

        return super.onTouchDown(X, Y);
    }

    public void setText(String text){
        this.text=text;
    }

    public String getText() {
        return text;
    }
}
