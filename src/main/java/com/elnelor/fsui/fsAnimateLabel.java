/*
 * Draws a label whose text scrolls leftward as a marquee. Each onDraw draws the text at scrollX;
 * while animating, it then moves it left by speed pixels. Once the text's whole width has passed
 * the left edge, the text jumps back to the right edge. stop freezes it in place, and start resets
 * it to the right edge.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;

import com.elnelor.common.CGRect;
import com.elnelor.common.anUtils;

public class fsAnimateLabel extends fsLabel {

    float scrollX; //向左移动

    public fsAnimateLabel(CGRect rect) {
        super(rect);
        // Text begins just past the right edge of the rect, so it slides in from the right.
        scrollX = rect.getWidth();
        speed=1f;
    }

    float speed;
    int animating;

    public void start(float speed){
        this.speed=speed;
        animating=1;
        scrollX = Layout.getWidth();
    }

    public void stop(){
        animating=0;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if(visible==false){
            return ;
        }
        try {
            int newSize = anUtils.scaleSize(textSize);
            float width = measureText(text,newSize);
            drawText(text,canvas,scrollX,Screen.offsetY,width,textColor,newSize,-1);
            if(animating==1) {
                // Speed is pixels per frame: with a 300 px layout, 100 px text and speed 2, x goes
                // 300, 298, … until it is below -100, then returns to 300.
                scrollX -= speed;
                if(scrollX<-width)
                    scrollX = Layout.getWidth();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
