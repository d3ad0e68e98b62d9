/*
 * Draws an on-screen QWERTY keyboard into one bitmap and turns touches into text edits and
 * listener calls. The constructor lays out 26 letter keys and then four command keys in a single
 * list, and setLayout relabels the first 26 in place for lower case, upper case or symbols. A
 * touch down goes through onPress, which highlights the key that was hit and passes its alt text
 * to onKeyPressed. A touch up only clears the highlight. Label and highlight changes end in
 * redraw, which repaints the whole keyboard.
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

import java.util.ArrayList;
import java.util.List;

public class FSKeyboard extends FSView {
    public static int modeUpper = 1;
    public static int modeLower = 0;
    public static int modeSymbol = 2;
    public int keyTextColor;
    public boolean useUmlaut = false;
    static int margin = 5;
    /**
     * Static, so every FSKeyboard shares these values and each constructor overwrites them.
     */
    static int keyWidth;
    static int keyHeight;
    CardItem btnBack;
    CardItem spaceKey;
    CardItem switchKey;
    CardItem returnKey;
    /**
     * Order matters: indexes 0 to 25 are the letter keys in row order, which setLayout relabels by
     * position, followed by switch, back, space and return.
     */
    List<CardItem> keys =new ArrayList<>();
    View.OnTouchListener touchListener=new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x=(int)event.getX();
            int y=(int)event.getY();
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                CGPoint pt=toViewPoint(x,y);
                onPress(pt.x,pt.y);
            }
            else
            if(event.getAction()==MotionEvent.ACTION_UP){
                // Raw coordinates are enough here because onRelease ignores the position and
                // clears every highlight.
                onRelease(x,y);
            }
            return true;
        }
    };
    public FSKeyboard(Context context, CGRect bounds, String normalStyle, String selectedStyle, String spaceStyle, String selectedSpaceStyle, ConstraintLayout container) {
        super(context, bounds,container.getId());
        fontSize =18;
        // Ten keys fill the top row inside the margins; e.g. a 1010×410 frame gives keyWidth
        // (1010-10)/10 = 100 and keyHeight (410-10)/4 = 100.
        keyWidth= (int)((bounds.width-margin*2)/10f);
        keyHeight= (int)((bounds.height-margin*2)/4f);
        // m is the side space beside the seven-key bottom letter row: (1000-700)/2 = 150, and
        // spaceWidth = 1010-10-300 = 700, so switch and back each fill a 150-wide side and the
        // space bar lines up under the seven letters.
        int m=(int)((bounds.width-margin*2-keyWidth*7)/2f);
        int spaceWidth=bounds.width-margin*2-m*2;
        keyTextColor=0xFFD0D6DA;
        String qwerty="qwertyuiop";
        String asdfg="asdfghjkl";
        String zxcvn="zxcvbnm";
        for(int i=0;i<10;i++){
            String k=String.valueOf(qwerty.charAt(i));
            // Each key is 3 px narrower and shorter than its cell, so gaps show between keys.
            CardItem item=createKey(k,i*keyWidth+margin,margin,keyWidth-3,keyHeight-3,normalStyle,selectedStyle);
            keys.add(item);
        }
        // The nine-key row is centred in the full width, e.g. (1010-900)/2 = 55.
        int topX=(bounds.width-(keyWidth*9))/2;
        for(int i=0;i<9;i++){
            String k=String.valueOf(asdfg.charAt(i));
            CardItem item=createKey(k,i*keyWidth+topX,margin+keyHeight,keyWidth-3,keyHeight-3,normalStyle,selectedStyle);
            keys.add(item);
        }
        for(int i=0;i<7;i++){
            String k=String.valueOf(zxcvn.charAt(i));
            CardItem item=createKey(k,i*keyWidth+margin+m,margin+keyHeight*2,keyWidth-3,keyHeight-3,normalStyle,selectedStyle);
            keys.add(item);
        }
        switchKey=createKey("切换",margin,margin+keyHeight*2,m,keyHeight-3,normalStyle,selectedStyle);
        switchKey.setAltText("switch");
        keys.add(switchKey);
        btnBack=createKey("退格",margin+m+keyWidth*7,margin+keyHeight*2,m,keyHeight-3,normalStyle,selectedStyle);
        btnBack.setAltText("back");
        keys.add(btnBack);
        spaceKey=createKey("空格",margin+m,margin+keyHeight*3,spaceWidth,keyHeight-3,spaceStyle,selectedSpaceStyle);
        spaceKey.setAltText(" ");
        keys.add(spaceKey);
        returnKey=createKey("确定",margin+m+spaceWidth,margin+keyHeight*3,m,keyHeight-3,normalStyle,selectedStyle);
        returnKey.setAltText("return");
        keys.add(returnKey);
        setOnTouchListener(touchListener);
        container.addView(this);
        redraw();
    }
    private View.OnClickListener onClick;
    public void setOnKeyClickListener(View.OnClickListener listener){
        onClick=listener;
    }
    private View.OnClickListener onInputListener;
    public void setOnInputListener(View.OnClickListener listener){
        onInputListener=listener;
    }
    private String text="";
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    CardItem createKey(String text,int x,int y,int w,int h,String normalStyle,String selectedStyle){
        Bitmap normalBack=scaleBitmapPath(normalStyle,w,h);
        Bitmap selectedBack=scaleBitmapPath(selectedStyle,w,h);
        return new CardItem(new CGRect(x,y,w,h),text,normalBack,selectedBack);
    }
    /**
     * Only the switch key advances mode; setLayout does not store its argument here, so the next
     * switch press continues from mode rather than from a layout set directly.
     */
    private int mode=modeLower;
    // relabels the 26 letter keys: lower case, upper case or symbols
    public void setLayout(int l_mode){
        String content="";
        if(l_mode==modeLower){
            // With useUmlaut the lower-case set puts ü where v would be; upper case and symbols
            // ignore the flag.
            if(useUmlaut) {
                content = "qwertyuiopasdfghjklzxcübnm";
            }else {
                content = "qwertyuiopasdfghjklzxcvbnm";
            }
        }else if(l_mode==modeUpper){
            content="QWERTYUIOPASDFGHJKLZXCVBNM";
        }else {
            // Any mode other than lower or upper gets the symbol set; each set needs at least 26
            // characters, one per letter key.
            content="1234567890,.;:?!@#$'&*()-+";
        }
        for(int i=0;i<26;i++){
            char v=content.charAt(i);
            CardItem item=keys.get(i);
            item.setText(String.valueOf(v));
            // onKeyPressed acts on alt text, so it changes together with the label.
            item.setAltText(String.valueOf(v));
        }
        redraw();
    }
    void onKeyPressed(String value){
        if(value.equals("switch")){
            // Cycles lower (0), upper (1), symbol (2), then back to lower.
            mode=(mode+1)%3;
            setLayout(mode);
        }else
        if(value.equals("back")){
            if(text.length()>0){
                text=text.substring(0,text.length()-1);
            }
        }else
        if(value.equals("return")){
            // Return notifies onClick with tag "return", then clears the text and hides the
            // keyboard, returning early so the listener is not called a second time below.
            if(onClick!=null){
                setTag(value);
                onClick.onClick(this);
            }
            text="";
            setShown(false);
            return;
        }else{
            // Letters, symbols and the space key (alt text " ") append to text; only these reach
            // onInputListener, and onClick fires afterwards as well.
            text=text+value;
            if(onInputListener!=null){
                setTag(value);
                onInputListener.onClick(this);
            }
        }
        // Switch, back and character keys all end here; the tag carries the alt text so one
        // listener can tell keys apart.
        if(onClick!=null) {
            setTag(value);
            onClick.onClick(this);
        }
    }
    void redraw(){
        // A fresh frame-sized bitmap is painted on each call, with keys drawn in list order.
        Bitmap bmp=Bitmap.createBitmap(frame.getWidth(),frame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv=new Canvas(bmp);
        cv.drawColor(0xffcccccc);
        for(int i=0;i<keys.size();i++){
            CardItem k=keys.get(i);
            drawBitmap(cv,k.getBitmap(),k.bounds.x,k.bounds.y);
            // The label baseline sits 5 px above the key's vertical centre.
            drawText(k.getText(),cv,k.bounds.x,k.bounds.y+k.bounds.height/2f-5f,k.bounds.width,0xFF000000,fontSize ,0);
        }
        setImageBitmap(bmp);
    }
    public boolean onPress(int x, int y) {
        for(int i=0;i<keys.size();i++){
            CardItem key=keys.get(i);
            // Highlights are cleared only on keys tested before the hit; the first key whose
            // bounds contain the point wins.
            key.selected=false;
            if(key.bounds.contains(x,y)){
                key.selected=true;
                // The highlight is painted before the key is handled, including before return
                // hides the view.
                redraw();
                onKeyPressed(key.getAltText());
                return true;
            }
        }
        return false;
    }
    public boolean onRelease(int x, int y) {
        for(int idx=0;idx<keys.size();idx++){
            CardItem key=keys.get(idx);
            key.selected=false;
        }
        redraw();
        return false;
    }
}
