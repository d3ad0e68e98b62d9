/*
 * A text field drawn over a background bitmap and fed by an fsKeyBoard. Touching it shows the
 * keyboard, hands it the current text and takes focus; the registered listener then copies
 * keyboard.text back through setText while focus is held. Single-line mode draws the text, or
 * asterisks when masked. In multiLine mode, setText pre-wraps the text by measured glyph widths,
 * and onDraw draws one row per wrapped line. A cursor bar blinking every 500 ms follows the text
 * when there is a keyboard, editing is allowed and focus is held.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;

import java.util.ArrayList;
import java.util.List;

public class fsEdit extends fsView {

    Bitmap background = null;
    public boolean masked;
    public View.OnClickListener onClick;
    Context context;

    public fsEdit(CGRect rect, Context context, String backImg, fsKeyBoard keyBoard) {
        super(rect);
        this.context = context;
        this.textColor = Color.BLACK;
        this.enabled = true;
        this.textSize = anUtils.isLargeScreen() ? 16 : 20;
        this.keyBoard = keyBoard;

        // Without a keyboard, the field never takes focus and never shows a cursor.
        if(this.keyBoard!=null) {
            this.keyBoard.addListener(keyBoardListener);
        }

        background = scaleBitmapPath(backImg, rect.width, rect.height);
    }

    fsKeyBoard keyBoard = null;
    long lastBlinkTime = 0;
    boolean cursorVisible = true;
    public int align = -1;
    private String text = ""; //已输入的内容。
    private List<String> lines=new ArrayList<String>();

    public void setText(String value) {
        if (value == null) {
            this.text = "";
        } else {
            this.text = value;
        }
        //换行处理：
        if(multiLine) {
            this.linesValid=false;
            lines.clear();
            if(StrCls.isEmpty(this.text)) {
                return;
            }
            String[] paragraphs= StrCls.split(value,"\n");
            int newSize = anUtils.scaleSize(this.textSize);
            for(int i=0;i<paragraphs.length;i++) {
                String line=paragraphs[i];
                // An empty paragraph wraps to no lines, so "a\n\nb" shows as two rows, "a" and
                // "b".
                List<String> wrapped = wrapText(line, Layout.width, newSize);
                for(int j=0;j<wrapped.size();j++) {
                    lines.add(wrapped.get(j));
                }
            }
        }
    }

    public String getText() {
        return this.text;
    }

    public void appendLine(String text) {
        // The newline is added even when the text is empty, which leaves an empty first paragraph.
        setText(this.text + "\n" + text);
    }

    /**
     * Masked text shows one asterisk per character, but never more than this string holds.
     */
    private String maskChars = "****************************************";
    public int textSize = 20;
    public boolean multiLine = false;

    public boolean editable = true;
    public String placeholder = ""; // not drawn
    public int textColor;

    @Override
    public void onDraw(Canvas canvas) {
        if (visible == false) {
            return;
        }
        try {
            drawBitmap(canvas, background);
            int newSize = anUtils.scaleSize(this.textSize);
            float width = 0;
            float height = newSize / 2;
            if (multiLine) {
                //text 是所有的输入的内容；
                //这个换行也是不理想的方案。每次哪一个字符变动了都会重新计算换行数量。
                for(int i=0;i<lines.size();i++){
                    // Row tops step by the text size: at size 20, rows sit at 10, 30, 50; height
                    // and width keep the last row's values, so the cursor follows the last line.
                    float top = newSize/2+i*newSize;
                    width = drawText(lines.get(i),canvas,Layout.paddingLeft+10,top+Layout.paddingTop,Layout.width,textColor, newSize,align);
                    height = top;
                }
            } else {
                //text 是所有的输入的内容；
                if (masked) {
                    //装字符就行了，装多少个字符，我们根据大小和字符长度可以轻易地计算出来.
                    width = drawText(this.maskChars.substring(0, Math.min(this.text.length(), this.maskChars.length())), canvas, Layout.paddingLeft+10, Screen.offsetY, Layout.width, textColor, newSize, align);
                } else {
                    width = drawText(this.text, canvas, Layout.paddingLeft+10, Screen.offsetY, Layout.width, textColor, newSize, align);
                }
                height = Layout.getHeight() / 2;
            }

            //光标闪烁。
            if (System.currentTimeMillis() - lastBlinkTime > 500) {
                cursorVisible = (cursorVisible == true) ? false : true;
                lastBlinkTime = System.currentTimeMillis();
            }
            //是否显示光标？
            if (cursorVisible == true&&keyBoard != null && editable == true && focused == true) {
                drawCursor(Layout.getLeft()+10 + (int) width, Layout.getTop() + (int) height, canvas);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    View.OnClickListener keyBoardListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            try {
                if (focused == false) {
                    return;
                }
                if(keyBoard==null){
                    return;
                }
                // Each keyboard notification replaces the whole text rather than appending.
                setText(keyBoard.text);
            }catch(Exception ex){
            }
        }
    };


    /**
     * Greedy wrap by character: widths add up until they exceed the limit, then the line is cut
     * before that character, which starts the next line. At a 100 px width with 30 px characters,
     * lines hold 3 characters.
     */
    List<String> wrapText(String s,int width,int textSize) {
        List<String> lines = new ArrayList<String>();
        Paint paint = new Paint();
        // Measured with a fresh sans-serif Paint at the given size.
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.SANS_SERIF);

        int length = s.length();
        float[] widths = new float[length];
        paint.getTextWidths(s, widths);
        int lastLinePos = 0; // Pos of last line that was added
        float lastLineWidth = 0;

        for (int i = 0; i < length; i += 1)
        {
            float charWidth = widths[i];
            lastLineWidth += charWidth;
            if (lastLineWidth > width) {
                lines.add(s.substring(lastLinePos, i));
                lastLinePos = i;
                lastLineWidth = charWidth;
            }
        }

        // Add last line
        if (lastLineWidth > 0)
            lines.add(s.substring(lastLinePos, length));

        return lines;
    }

    void drawCursor(int left, int top, Canvas canvas) {
        drawText("|", canvas,left, top, 20, Color.BLACK,anUtils.scaleSize(this.textSize), -1);
    }

    @Override
    public boolean onTouchDown(int X, int Y) {
        // Hidden or read-only fields report the touch as not handled.
        if (visible == false || editable==false) {
            return false;
        }
        if (keyBoard != null) {
            keyBoard.visible = true;
            // The keyboard starts from the field's current text, so its edits continue from it.
            keyBoard.text = this.text;
            this.focused = true; //当前得到了焦点。
        }
        if (onClick != null) {
            View view = null;
            if (StrCls.isEmpty(this.getTag()) == false) {
                view = new View(context);
                view.setTag(this.getTag());
            }
            // The listener is called whether or not a keyboard exists.
            onClick.onClick(view);
        }

        return true;
    }

}
