/*
 * Draws a grid keypad whose labels come from one delimited string, and edits a text buffer from
 * touches. The constructor flattens the rows into items in row-major order, so a key's index is
 * row*cols+col, and indexAt maps a point back to that index. Touch down and move only move the
 * highlight. Touch up commits the key under the finger: it hides the view for the confirm key,
 * removes the last character for the delete key, or appends the label, and then notifies the key
 * listener.
 */
package com.elnelor.uictrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.CGPoint;
import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;

import java.util.ArrayList;
import java.util.List;

public class FSNumKeyBoard extends FSView {    
    int itemCount;
    float cellWidth;
    float cellHeight;
    int selectedIndex;
    int rows;
    int cols;
    /**
     * -1 means no key has that role until setDeleteKey or setConfirmKey finds its label.
     */
    int deleteIndex=-1;
    int confirmIndex=-1;
    List<String> items=new ArrayList<>();
    View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x=(int)event.getX();
            int y=(int)event.getY();
            
            CGPoint pt=toViewPoint(x,y);
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                onPress(pt.x,pt.y);
            }else
            if(event.getAction()==MotionEvent.ACTION_UP){
                onRelease(pt.x,pt.y);
            }else
            if(event.getAction()==MotionEvent.ACTION_MOVE){
                onMove(pt.x,pt.y);
            }
            return true;
        }
    };
    public FSNumKeyBoard(Context context, CGRect rect, String textItems, ConstraintLayout container) {
        super(context, rect,container.getId());
        fontSize =18;
        // rows are separated by ';', keys in a row by ','
        String sData[]= StrCls.split(textItems,";");
        rows=sData.length;
        for(int row=0;row<rows;row++){
            String ldata[]=null;
            if(row==0){
                // The first row fixes cols; e.g. "1,2,3;4,5,6;7,8,9;del,0,ok" gives 4 rows, 3 cols
                // and 12 items.
                ldata=StrCls.split(sData[row],",");
                cols=ldata.length;
            }else{
                // Later rows are split with cols as the target count, and exactly cols entries are
                // taken per row, so every row has the same width.
                ldata=StrCls.splitPadded(sData[row],",",cols);
            }
            for(int k=0;k<cols;k++){
                items.add(ldata[k]);
            }
        }
        selectedIndex=-1;
        itemCount=items.size();
        // rect.width and cols are ints, so the cell size is truncated before it becomes a float: a
        // width of 301 with 3 columns gives 100, leaving 1 px unused at the right.
        cellWidth=rect.width/cols;
        cellHeight=rect.height/rows;
        setOnTouchListener(touchListener);
        container.addView(this);
        redraw();
    }
    String text="";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
    
    public void setDeleteKey(String value){
        deleteIndex=-1;
        for(int x=0;x<items.size();x++){
            // The first key with that label is taken; if none matches, the index stays -1 and no
            // key deletes. setConfirmKey works the same way.
            if(items.get(x).equals(value)){
                deleteIndex=x;break;
            }
        }
    }
    public void setConfirmKey(String value){
        confirmIndex=-1;
        for(int x=0;x<items.size();x++){
            if(items.get(x).equals(value)){
                confirmIndex=x;break;
            }
        }
    }

    private View.OnClickListener onClick;
    public void setOnKeyClickListener(View.OnClickListener listener){
        onClick=listener;
    }
    public void redraw(){
        Bitmap bmp=Bitmap.createBitmap(frame.getWidth(),frame.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas cv=new Canvas(bmp);
        cv.drawColor(0xffcccccc);

        float dx=cellWidth;
        float dy=cellHeight;
        for(int row=0;row<rows;row++){
            for(int col=0;col<cols;col++) {
                float tx=col*dx;
                float ty=row*dy;
                int index=row*cols+col;
                int tcolor=0xFF000000;
                if(index==selectedIndex){
                    // The pressed cell is filled dark blue and its label turns white.
                    fillRect(cv,tx,ty,tx+dx,ty+dy,0xFF00008B);
                    tcolor=0xFFFFFFFF;
                }
                drawText(items.get(index),cv,tx,ty+dy/2.0f,dx,tcolor,anUtils.scaleSize(fontSize),0);
            }
        }
        // Grid lines are inset by 1 px so the outer border stays inside the bitmap.
        drawGrid(cv,1.0f,1.0f,frame.width-1.0f,frame.height-1.0f,rows,cols,0xFF000000);

        setImageBitmap(bmp);
    }
    public int indexAt(int x,int y){
        int selx=(int)(x/cellWidth);
        int sely=(int)(y/cellHeight);
        // Clamps to the nearest edge cell, so a point outside the view still maps to a valid
        // index: with 100-px cells and 3 columns, x = 350 gives column 3, which is clamped to 2.
        if(selx<0)selx=0;
        if(selx>=cols)selx=cols-1;
        if(sely<0)sely=0;
        if(sely>=rows)sely=rows-1;
        return sely*cols+selx;
    }
    public void setSelectedIndex(int v){
        selectedIndex=v;
        redraw();
    }
    public boolean onPress(int x, int y) {
        int idx=indexAt(x,y);
        if(idx>=0){
            selectedIndex=idx;
            redraw();
        }
        return false;
    }
    public boolean onMove(int x, int y) {
        int idx=indexAt(x,y);
        if(idx!=selectedIndex){
            selectedIndex=idx;
            redraw();
        }
        return true;
    }
    public boolean onRelease(int x, int y) {
        // The key committed is the one under the release point, which after a drag can differ from
        // the one first pressed.
        int idx=indexAt(x,y);
        if(idx>=0){
            selectedIndex=-1;
            redraw();
            String value=items.get(idx);
            // Confirm is checked first, so a label set as both the confirm and the delete key acts
            // as confirm; the text is kept when hiding.
            if(idx==confirmIndex){
                setShown(false);
                
            }
            else
            if(idx==deleteIndex){
                if(text.length()>0) {
                    text = text.substring(0, text.length() - 1);
                }
            }else{
                text=text+value;
            }
            // The listener fires for every commit, confirm and delete included, with the key's
            // label as tag.
            if(onClick!=null) {
                setTag(value);
                onClick.onClick(this);
            }
        }
        return false;
    }
}
