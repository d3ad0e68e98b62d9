/*
 * Shows a segmented switch whose whole face is one image per selected segment, with text labels
 * drawn over equal-width slices. setSelectedIndex picks the image for the chosen segment and
 * repaints the labels, highlighting the chosen one. A touch down maps its x position to a segment,
 * selects it and notifies the switch listener.
 */
package com.elnelor.uictrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.CGPoint;
import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.List;

public class FSSwitch extends FSView {
    List<String> options=new ArrayList<>();
    List<String> labels=new ArrayList<>();
    View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x=(int)event.getX();
            int y=(int)event.getY();
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                CGPoint pt=toViewPoint(x,y);
                onPress(pt.x,pt.y);
            }
            return true;
        }
    };
    private View.OnClickListener onSwitchListener;
    public FSSwitch(Context context, String optionBmps, String texts,int l, int t, int w, int h, ConstraintLayout container){
        super(context,w,h);
        StrCls.splitToList(optionBmps,",",options);
        StrCls.splitToList(texts,",",labels);
        // The segment count comes from the number of images, not from the number of labels.
        count=options.size();
        textColor = 0xFF000000;
        selectedColor = 0xFFFFFFFF;
        setOnTouchListener(touchListener);
        placeInLayout(l,t,w,h,container.getId());
        container.addView(this);
        // Shows segment 0 at first; with no images the call returns without drawing.
        setSelectedIndex(0);
    }
    public void setOnSwitchListener(View.OnClickListener listener){
        onSwitchListener=listener;
    }
    public String key;
    public void setLabels(String texts){
        labels.clear();
        // Does not repaint; the new labels appear on the next setSelectedIndex.
        StrCls.splitToList(texts,",",labels);
    }
    private int selectedIndex=0;
    private int count;
    public int textColor;
    public int selectedColor;
    public void setSelectedIndex(int i){
        // Out-of-range indexes are ignored and leave the current image in place.
        if(i<0||i>=count)return;
        selectedIndex=i;
        Bitmap bmp=scaleBitmapPath(options.get(i),frame.width,frame.height);
        Canvas cv=new Canvas(bmp);
        float innerWidth=frame.width-4;
        // Labels start 2 px in and step by (width-4)/count; e.g. a 304-wide switch with 3 segments
        // places them at 2, 102 and 202.
        float sliceWidth=innerWidth/count;
        for(int x=0;x<labels.size();x++){
            float tx=sliceWidth*x+2;
            int tcolor=textColor;
            if(x==selectedIndex) tcolor=selectedColor;
            drawText(labels.get(x),cv,tx,frame.height/2f,frame.width/count,tcolor, fontSize ,0);
        }
        setImageBitmap(bmp);
    }
    public int getSelectedIndex(){
        return selectedIndex;
    }
    public int getCount(){
        return count;
    }
    public String getLabel(int i){
        return labels.get(i);
    }
    public void onPress(int x,int y) {
        float width=frame.width;
        float sliceWidth=width/count;
        for(int i=0;i<count;i++){
            // The first slice whose right edge is at or past x wins: 300 px wide with 3 segments,
            // x = 150 selects 1; a point past the right edge selects nothing.
            if(x<=sliceWidth*(i+1)){
                setSelectedIndex(i);
                if(onSwitchListener!=null){
                    // The tag is set only when empty, so after the first press it keeps that first
                    // index or a tag set elsewhere; getSelectedIndex gives the current segment.
                    if(getTag()==null){
                        setTag(i);
                    }
                    // Fires even when the pressed segment was already selected.
                    onSwitchListener.onClick(this);
                }
                return;
            }
        }
    }
}
