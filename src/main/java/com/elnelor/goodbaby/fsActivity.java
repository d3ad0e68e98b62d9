package com.elnelor.goodbaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.CGPoint;
import com.elnelor.common.CGRect;
import com.elnelor.common.anUtils;
import com.elnelor.common.fsTimer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Activity基类
 *
 */

public class fsActivity extends AppCompatActivity {


    String param1;
    String param2;

    public void doNothing(){
    }

    /**
     * 获取Activity高度
     * @return
     */
    int getDpHeight() {
        return anUtils.dpHeight;
    }

    /**
     * 获取Activity宽度
     * @return
     */
    int getDpWidth() {
        return anUtils.dpWidth;
    }
    int getCenterX() {
        // Integer halving rounds down, so 375 gives 187.
        return anUtils.dpWidth/2;
    }
    int getCenterY() {
        return anUtils.dpHeight/2;
    }


    /**
     * 将px像素转换为dp真实数值
     * @param pxx
     * @param pxy
     * @return
     */
    public CGPoint toDp(float pxx, float pxy) {

        float x = anUtils.pxToDp(pxx);
        float y = anUtils.pxToDp(pxy);

        return new CGPoint(x, y);
    }

    /**
     * 指定布局的位置、大小等
     * @param view 要设置布局的视图
     * @param x X坐标
     * @param y Y坐标
     * @param w 宽度
     * @param h 高度
     * @param layout 约束布局
     */
    public void setLayout(View view, int x, int y, int w, int h, ConstraintLayout layout) {

        ConstraintLayout.LayoutParams layoutParams;
        // Only when both sizes are 0 are the view's current layout params copied, keeping its
        // existing size. A single 0 is passed through as a size of 0.
        if ((w==0) && (h==0)) {
            layoutParams = new ConstraintLayout.LayoutParams(view.getLayoutParams());
        }else {
            layoutParams = new ConstraintLayout.LayoutParams(w, h);
        }

        // The view is pinned to the layout's top-left through its id, and x and y become margins
        // in pixels. The layout therefore needs an id.
        layoutParams.topToTop = layout.getId();
        layoutParams.leftToLeft = layout.getId();
        layoutParams.topMargin = y;
        layoutParams.leftMargin = x;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * 指定布局的位置、大小等
     * @param view 要设置布局的视图
     * @param x X坐标
     * @param y Y坐标
     * @param w 宽度
     * @param h 高度
     * @param layout 约束布局
     * @param dpMode 是否为dp模式
     */
    public void setLayout(View view, int x, int y, int w, int h, ConstraintLayout layout, boolean dpMode) {

        if (dpMode) {
            x = (int)anUtils.dpToPx(x);
            y = (int)anUtils.dpToPx(y);
            w = (int)anUtils.dpToPx(w);
            h = (int)anUtils.dpToPx(h);
        }

        setLayout(view, x, y, w, h, layout);
    }

    /**
     * 设置中心为某个位置
     * @param x
     * @param y
     * @param w
     * @param h
     * @param layout
     * @param dpMode
     */
    public void setCenterLayout(View view, int x, int y, int w, int h, ConstraintLayout layout, boolean dpMode) {

        // Conversion happens before centring, so the halving is done in pixels. At density 2,
        // x=100 and w=40 dp give x=200 and w=80 px, so the left edge is at 160 px.
        if (dpMode) {
            x = (int)anUtils.dpToPx(x);
            y = (int)anUtils.dpToPx(y);
            w = (int)anUtils.dpToPx(w);
            h = (int)anUtils.dpToPx(h);
        }

        x = x - w/2;
        y = y - h/2;

        setLayout(view, x, y, w, h, layout);
    }

    /**
     * 设置左上角为某个位置
     * @param x
     * @param y
     * @param layout
     */
    public void setTopLeftLayout(View view, int x, int y, ConstraintLayout layout) {
        // Values are always treated as dp here. Passing 0,0 keeps the view's current size.
        x = (int)anUtils.dpToPx(x);
        y = (int)anUtils.dpToPx(y);
        setLayout(view, x, y, 0, 0, layout);
    }


    /**
     *  设置指定矩形快速创建
     * @return
     */
    public CGRect CGRectMake(int x, int y, int w, int h) {
        // x and y are taken as the centre, and the rect gets its top-left origin. (100,50,40,20)
        // gives origin (80,40).
        x = x - w/2;
        y = y - h/2;
        return new CGRect(x, y, w, h);
    }

    /**
     * 添加文字标签对象
     * @param text 显示文字
     * @param x 横轴位置
     * @param y 纵轴位置
     * @param w 宽度
     * @param h 高度
     * @param layout 约束布局
     * @return 返回TextView对象
     */
    TextView addTextView(String text, int x, int y, int w, int h, ConstraintLayout layout, boolean position) {
        TextView item = new TextView(this);
        item.setText(text);
        item.setTextColor(Color.BLACK);
        item.setTextSize(12);

        // Centring is done in dp before setLayout converts to pixels. Integer halving rounds down,
        // so w=41 shifts x by 20.
        if (position) {
            x -= w/2;
            y -= h/2;
            item.setGravity(Gravity.CENTER);
        }

        setLayout(item, x, y, w, h, layout, true);

        layout.addView(item);

        return item;
    }
    TextView addTextView(String text, int x, int y, int w, int h, ConstraintLayout layout) {

        return addTextView(text, x, y, w, h, layout, false);
    }


    /**
     * 添加编辑文本框
     * @param text 显示文字
     * @param x 横轴位置
     * @param y 纵轴位置
     * @param w 宽度
     * @param h 高度
     * @param layout 约束布局
     * @return 返回EditText对象
     */
    EditText addEditText(String text, int x, int y, int w, int h, ConstraintLayout layout) {
        EditText item = new EditText(this);
        item.setText(text);


        setLayout(item, x, y, w, h, layout, true);

        layout.addView(item);

        return item;
    }


    /**
     * 添加图片框
     * @param img 图片文件名称
     * @param x 横轴位置
     * @param y 纵轴位置
     * @param w 宽度
     * @param h 高度
     * @param layout 约束布局
     * @return 返回ImageView对象
     */
    ImageView addImageView(String img, int x, int y, int w, int h, ConstraintLayout layout) {
        ImageView item = new ImageView(this);

        // FIT_XY stretches the bitmap to exactly w×h and ignores its aspect ratio.
        item.setScaleType(ImageView.ScaleType.FIT_XY);
        item.setImageBitmap(anUtils.loadBitmap(img));

        setLayout(item, x, y, w, h, layout, true);


        layout.addView(item);

        return item;
    }

    /**
     * 添加图片框（以中心点为基准）
     * @param img 图片文件名称
     * @param x 横轴位置
     * @param y 纵轴位置
     * @param w 宽度
     * @param h 高度
     * @param layout 约束布局
     * @return 返回ImageView对象
     */
    ImageView addCenteredImageView(String img, int x, int y, int w, int h, ConstraintLayout layout) {

        // Turns the centre into a top-left corner before addImageView places it. Values are in dp,
        // so 100,100 with w=40,h=20 becomes 80,90.
        x = x - w/2;
        y = y - h/2;

        return addImageView(img, x, y, w, h, layout);
    }

    /**
     * 添加复选框
     * @param text 显示文字
     * @param x 横轴位置
     * @param y 纵轴位置
     * @param w 宽度
     * @param h 高度
     * @param layout 约束布局
     * @return 返回CheckBox对象
     */
    CheckBox addCheckBox(String text, int x, int y, int w, int h, ConstraintLayout layout) {
        CheckBox item = new CheckBox(this);

        item.setText(text);

        setLayout(item, x, y, w, h, layout, true);

        layout.addView(item);

        return item;
    }

    /**
     * 添加按钮
     * @param text 显示文字
     * @param x 横轴位置
     * @param y 纵轴位置
     * @param w 宽度
     * @param h 高度
     * @param img 图片ID
     * @param layout 约束布局
     * @return 返回Button对象
     */
    Button addButton(String text, int x, int y, int w, int h, int img, ConstraintLayout layout, boolean position) {
        Button item = new Button(this);

        // 0 means no background image, so the platform default button background stays.
        if (img!=0) {
            item.setBackgroundResource(img);
        }

        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(12);
        if (position) {
            x -= w/2;
            y -= h/2;
        }

        setLayout(item, x, y, w, h, layout, true);

        layout.addView(item);

        return item;
    }
    Button addButton(String text, int x, int y, int w, int h, int img, ConstraintLayout layout) {

        // This overload centres the button on x,y, while the short addTextView overload places by
        // top-left.
        return addButton(text, x, y, w, h, img, layout, true);
    }

    /**
     * 添加按钮
     * @param text 显示文字
     * @param x 横轴位置
     * @param y 纵轴位置
     * @param w 宽度
     * @param h 高度
     * @param imgName 图片名称
     * @param layout 约束布局
     * @return 返回Button对象
     */
    Button addButton(String text, int x, int y, int w, int h, String imgName, ConstraintLayout layout) {
        int img = anUtils.getDrawableId(imgName);

        return addButton(text, x, y, w, h, img, layout);
    }




    /**
     * 判断对象是否可见
     * @param display 显示对象
     * @return 可见则为true，否则为false
     */
    protected boolean isViewVisible(View display) {
        if (display==null) {
            return  false;
        }
        return (display.getVisibility() == View.VISIBLE);
    }

    /**
     * 设置对象可见状态
     * @param display 显示对象
     * @param isShow 是否显示
     */
    protected void setViewVisible(View display, boolean isShow) {
        if (display==null) {
            return;
        }
        // Hiding uses INVISIBLE rather than GONE, so the view still takes up its space in the
        // layout.
        if (isShow) {
            display.setVisibility(View.VISIBLE);
        }else {
            display.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 开始执行定时器
     * @param interval
     * @param repeat
     * @param onTimer
     */
    public void startTimer(int interval, boolean repeat, View.OnClickListener onTimer) {
        // The timer object is not kept, so it cannot be stopped from here.
        new fsTimer(interval, repeat, onTimer);
    }

    /**
     * 开始执行定时器，通过Handle
     * @param interval 时钟间隔
     * @param repeat 是否重复执行
     * @param handler 要处理的Handler
     * @param what 消息代码
     */
    public void startTimer(int interval, boolean repeat, Handler handler, int what) {

        new fsTimer(interval, repeat, handler, what);
    }

    /**
     * 设置对象隐藏状态
     * @param display 显示对象
     * @param isHide 是否隐藏
     */
    protected void setViewHidden(View display, boolean isHide) {
        if (display==null) {
            return;
        }
        if (isHide) {
            display.setVisibility(View.INVISIBLE);
        }else {
            display.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 对象可见状态取反
     * @param display 显示对象
     * @return 状态返回
     */
    protected boolean toggleVisible(View display) {
        if (display==null) {
            return false;
        }
        // A GONE view counts as not visible and becomes VISIBLE. The return value is the new
        // state, and false for null.
        if (display.getVisibility() == View.VISIBLE) {
            display.setVisibility(View.INVISIBLE);
            return false;
        }else {
            display.setVisibility(View.VISIBLE);
            return true;
        }
    }


    /**
     * 设置指定标签对象的文字
     * @param id 对象控件ID
     * @param text 显示文字
     */
    protected void setTextById(int id, String text) {
        TextView textView = findViewById(id);
        textView.setText(text);
    }

    /**
     * 设置窗口黑色背景
     * @param id 控件ID（未使用）
     */
    protected void setBlackBackground(int id) {

        // The id argument is ignored; the window background is always set.
        Drawable dw = getResources().getDrawable(R.drawable.blackcolor);
        this.getWindow().setBackgroundDrawable(dw);
    }

    /**
     * 设置指定控件的背景图片
     * @param id 控件ID
     * @param backgroundId 背景图标ID
     */
    protected void setBackgroundRes(int id, int backgroundId) {
        // An id of 0 or below targets the window background instead of a view.
        if (id > 0) {
            findViewById(id).setBackgroundResource(backgroundId);
        }else {
            this.getWindow().setBackgroundDrawableResource(backgroundId);
        }

    }
    /**
     * 设置指定控件的背景图片
     * @param id 控件ID
     * @param backgroundRes 背景图标资源名
     */
    protected void setBackgroundRes(int id, String backgroundRes) {
        this.setBackgroundRes(id, anUtils.getDrawableId(backgroundRes));
    }


    /**
     * 设置指定ImageView的图片为指定资源ID
     * @param imageView ImageView对象
     * @param resId 资源ID
     */
    void setImageDrawable(ImageView imageView, int resId) {
        imageView.setImageDrawable(getResources().getDrawable(resId));
    }

    /**
     * 设置指定ImageView的图片为指定资源名对应的资源
     * @param imageView ImageView对象
     * @param imageName 资源名
     */
    void setImageDrawable(ImageView imageView, String imageName) {
        int imageId = anUtils.getDrawableId(imageName);
        imageView.setImageDrawable(getResources().getDrawable(imageId));
    }

    /**
     * 设置ImageView的指定图片
     * @param imageView ImageView对象
     * @param fileImageName 图片文件名
     */
    void setImageBitmap(ImageView imageView, String fileImageName) {
        imageView.setImageBitmap(anUtils.loadBitmap(fileImageName));
    }

    /**
     * 设置ImageView的指定图片
     * @param imageId 控件ID
     * @param fileImageName 图片文件名
     */
    void setImageBitmap(int imageId, String fileImageName) {
        ImageView imageView = findViewById(imageId);
        imageView.setImageBitmap(anUtils.loadBitmap(fileImageName));
    }

    /**
     * 设置图片按钮的图片
     * @param imageButton ImageButton对象
     * @param fileImageName 图片文件名
     */
    void setButtonCover(ImageButton imageButton, String fileImageName) {
        imageButton.setImageBitmap(anUtils.loadBitmap(fileImageName));
    }


    /**
     * 弹出新窗口，带返回
     * @param cls 窗口类名
     * @param requestCode 请求代码
     */
    protected void openActivity(Class<?> cls, int requestCode) {

        Intent intent = new Intent(this, cls);

        startActivityForResult(intent, requestCode);
    }
    protected void openActivity(Class<?> cls, int requestCode, String param1, String param2) {

        Intent intent = new Intent(this, cls);

        // 调用带返回值的方法跳转界面
        Bundle args = new Bundle();
        // The keys must match the ones readParams reads.
        args.putString("Param1", param1);
        args.putString("Param2", param2);
        intent.putExtras(args);


        startActivityForResult(intent, requestCode);
    }

    /**
     * 读取窗口调入参数
     * @return 返回参数字符串
     */
    protected String readParams() {
        // getExtras returns null when the intent carries no extras, so this needs an intent
        // started with parameters. Both values are stored in fields, and only Param1 is returned.
        Bundle bundle = this.getIntent().getExtras();
        param1 = bundle.getString("Param1");
        param2 = bundle.getString("Param2");
        return param1;
    }

    /**
     * 打开网址链接
     * @param urlString 要访问的网址
     */
    protected void openUrl(String urlString) {

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri url = Uri.parse(urlString);
        intent.setData(url);
        startActivity(intent);
    }


    /**
     * 显示Toast短提示
     * @param strMessage
     */
    protected void showToast(String strMessage) {
        Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_SHORT).show();
    }
    /**
     * 在指定位置显示Toast短提示
     * @param strMessage
     */
    void showToast(String strMessage, int x, int y) {
        Toast mToast = Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_SHORT);
        // The offsets are in pixels from the top-left of the screen.
        mToast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        mToast.show();
    }

    /**
     * 显示弹出提示框
     * @param Content 提示文字
     * @param listener
     */
    public void showMessage(String Content, final View.OnClickListener listener) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提示");
        builder.setMessage(Content);
        if (listener==null) {
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }else {
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {

                    if (listener!= null) {
                        // The listener is always called with a null view, so it must not use its
                        // argument.
                        listener.onClick(null);
                    }
                }
            });
        }

        builder.show();
    }
    /**
     * 显示弹出提示框
     * @param Content 提示文字
     */
    public void showMessage(String Content) {
        this.showMessage(Content, null);
    }


    /**
     * 显示弹出确认框
     * @param Title 提示标题
     * @param Content 提示内容
     * @param positivelistener 确定动作
     * @param negativelistener 取消动作
     */
    public void showConfirmDialog(String Title, String Content, final View.OnClickListener positivelistener, final View.OnClickListener negativelistener) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(Title);
        builder.setMessage(Content);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (positivelistener!= null) {
                    // Both listeners get a null view. Either button also closes the dialog.
                    positivelistener.onClick(null);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (negativelistener!= null) {
                    negativelistener.onClick(null);
                }
            }
        });
        builder.show();
    }
    public void showConfirmDialog(String Title, String Content, String positiveButtonName, final View.OnClickListener positivelistener, String negativeButtonName, final View.OnClickListener negativelistener) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(Title);
        builder.setMessage(Content);
        builder.setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (positivelistener!= null) {
                    positivelistener.onClick(null);
                }
            }
        });
        builder.setNegativeButton(negativeButtonName, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (negativelistener!= null) {
                    negativelistener.onClick(null);
                }
            }
        });
        builder.show();
    }

    /**
     * 复制文字到剪切板
     * @param value
     */
    protected void copyToClipboard(String value) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The confirmation toast is always shown after setting the text.
        clipboard.setText(value);

        this.showToast("复制成功");
    }

    /**
     * 弹出或关闭键盘
     * @param view
     */
    protected void toggleKeyboard(View view) {
        InputMethodManager m = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles: it opens the keyboard when hidden and hides it when it was shown, unless
        // it was forced.
        m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }



    /**
     * 发送信息给Handler
     * @param handler 要处理的Handler
     * @param what 消息代码
     * @param obj 要发送的对象
     */
    public void sendHandlerMessage(Handler handler, int what, String obj) {
        if (handler == null) {
            return;
        }
        // A null handler is silently ignored. obj is sent as msg.obj for the receiver to cast
        // back.
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    long progressStartTime = 0;
    int progressSeconds = 30;
    String progressToken = "";
    /**
     * 显示进度条，超时后自动关闭
     * @param Title
     */
    public void showProgress(String Title, int seconds) {
        progressSeconds = seconds;
        progressStartTime = System.currentTimeMillis();

        // One dialog is created lazily and reused by later calls. Only its message changes, and it
        // cannot be cancelled by the user.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);

            progressDialog.setIndeterminate(false);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//使用progressDialog的旋转style
            progressDialog.setCancelable(false);//不能中途被取消掉
        }
        progressDialog.setMessage(Title);
        progressDialog.show();

        progressToken = String.valueOf(System.currentTimeMillis());
        // The token is the current time in milliseconds, and the timer posts it back with
        // timeoutWhat after seconds × 1000 ms (30 gives 30000). Only the timer that carries the
        // current token can close the dialog, so a timeout left over from an earlier call leaves a
        // newer dialog open. The product is an int, so seconds above 2147483 overflow.
        new fsTimer(seconds * 1000, false, timeoutHandler, timeoutWhat, progressToken);
    }
    public void showProgress(String Title) {
        this.showProgress(Title, 30);
    }

    /**
     * 设置进度栏文字变化
     * @param Title
     */
    public void setProgressMessage(String Title) {
        if (progressDialog!=null) {
            progressDialog.setMessage(Title);
        }
    }
    static int timeoutWhat = 10;
    /**
     * This handler is built when the activity is constructed, so it runs on that thread. It reacts
     * only to timeoutWhat and expects msg.obj to be the token String. Anything thrown while
     * dismissing is printed, not rethrown.
     */
    public Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            try{
                if (msg.what == fsActivity.timeoutWhat) {
                    dismissProgress((String)msg.obj);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * 关闭进度条（仅当标识与当前进度条一致时）
     */
    public void dismissProgress(String token) {

        progressStartTime = 0;
        // The token check keeps a stale timeout from closing a dialog reopened since.
        // progressStartTime is reset whether or not the token matches.
        if (progressDialog!=null && progressToken.equals(token)) {
            progressDialog.dismiss();
        }
    }
    public void hideProgress() {

        progressStartTime = 0;
        // Clearing the token means no pending timeout matches it later. The dialog itself is
        // closed at once.
        progressToken = "";
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
    }
    ProgressDialog progressDialog;


    /**
     * 关闭按钮绑定方法
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            try{
                // Any exception thrown by finish is printed and swallowed.
                finish();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    String getStackTraceText(Throwable exp, int maxLines) {
        StackTraceElement[] stackTrace = exp.getStackTrace();
        if (stackTrace == null) {
            return "";
        }else {
            // If the throwable has no message, the first line reads "null". The header ends in
            // \r\n while frames end in \n.
            String s = exp.getLocalizedMessage()+"\r\n";
            // At most maxLines frames are listed, numbered from 1. A maxLines of 0 or less gives
            // only the message line.
            for (int i = 0; (i < stackTrace.length) && (i < maxLines); i++) {
                s += String.format("[%d] [%s:%d] %s.%s()\n", i + 1, stackTrace[i].getFileName(), stackTrace[i].getLineNumber(), stackTrace[i].getClassName(), stackTrace[i].getMethodName());
            }
            return s;
        }
    }

    /**
     * 隐藏键盘
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager systemService = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (systemService != null) {
            // The decor view's token is used, so the keyboard hides whichever view has focus.
            systemService.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /** A file of the data folder or a drawable; an http(s) address is fetched off the UI thread and shown on it. */
    void setViewImage(View imageView, String fileImageName) {
        if (!fileImageName.startsWith("http")) {
            setImageBitmap((ImageView) imageView, fileImageName);
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(fileImageName).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                runOnUiThread(() -> ((ImageView) imageView).setImageBitmap(bitmap));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }
    String videoPath;
    // Returns Param1 of the intent, and puts Param2, the video path, in videoPath.
    protected String getScaleSetting() { String value = readParams(); videoPath = param2; return value; }


}
