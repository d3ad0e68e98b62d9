/*
 * Shows one page bitmap and animates page turns between it and a neighbouring page. A repeating
 * timer posts messages to refreshHandler, which invalidates the view only while a flip runs; each
 * onDraw then draws the two pages split at flipOffset, adds fold shadows and moves the offset by a
 * twelfth of the page width. When the offset reaches an edge, the three cached bitmaps rotate, the
 * flip ends and flipListener is called. setCurrentPage shows a page without animation;
 * startFlipNext and startFlipPrevious only set up a flip, which appears on the next timer tick.
 */
package com.elnelor.uictrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.elnelor.common.anUtils;
import com.elnelor.common.fsTimer;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;

public class PageView extends FSView
{
	public PageView(Context context, int width, int height)
	{
		super(context, width, height);
		initShadows();	// 初始化阴影
		// Timer messages carry refreshWhat so the handler can tell them from other messages.
		startTimer(30, true, refreshHandler, refreshWhat);
	}

	int refreshWhat = 1;

	public void startTimer(int interval, boolean loop, Handler evHandler, int what)
	{
		refreshTimer = new fsTimer(interval, loop, evHandler, what);
	}

	fsTimer refreshTimer;

	// The timer ends with the view, when it leaves its window.
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		refreshTimer.stop();
	}

	public Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (msg.what == refreshWhat)
				{
					// Ticks are ignored while no flip runs, so an idle page causes no redraws.
					if (flipDirection == 0) return;

					invalidate();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	GradientDrawable rightShadow; // 阴影效果
	GradientDrawable foldEdgeShadow; //折页效果
	GradientDrawable leftShadow; //阴影效果 

	private void initShadows() //***阴影效果处理
	{ 
		// Side shadows fade from transparent to semi-opaque grey in opposite directions; the fold
		// edge uses a darker grey fading to transparent.
		int []	STATE_SHADOW = {  
            0x00666666,0xb0666666
        };
		
		rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, STATE_SHADOW);
		rightShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT); //设置线性渐变
		leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, STATE_SHADOW);
		leftShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		STATE_SHADOW = new int []{
            0x80111111,0x00111111
        };
		//折页效果的阴影
		foldEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, STATE_SHADOW);
		foldEdgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	//折页效果(页右边的显示，会显示下一页的内容) 
	void drawFoldShadow(Canvas canvas,int left)
	{
	    // The lifted strip is half the gap from left to the right edge: width 640 and left 320
	    // give offset 160, a white strip at 160–320, and shadows 20 wide (640/32) at 140–160,
	    // 280–320 and 320–360.
	    int offset = (getWidth() - left) / 2;  //偏移
	    int shadowWidth = getWidth()/32; //阴影宽度
	    // 翻起部分的背景
	    int page2Left = left - offset;
	    fillRect(canvas, page2Left, 0, left, getBottom(), Color.WHITE);

	    foldEdgeShadow.setBounds(page2Left-shadowWidth, 0, page2Left, getBottom());
	    foldEdgeShadow.draw(canvas);

	    leftShadow.setBounds(left-shadowWidth*2, 0, left, getBottom()); //翻开的页阴影效果
	    leftShadow.draw(canvas);

	    rightShadow.setBounds(left, 0, left+shadowWidth*2, getBottom());
	    rightShadow.draw(canvas); //下一页开始的阴影效果
	}

	protected Bitmap nextBitmap=null;
	protected Bitmap currentBitmap=null;
	protected Bitmap prevBitmap=null;

	/**
	 * Fold position during a flip, from 0 up to pageRect.width.
	 */
	private int flipOffset;
	private int flipDirection = 0; //翻页的方向: 0无翻页，1，向前翻页，-1向后翻页

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (flipDirection == 0)
		{
			canvas.drawBitmap(currentBitmap, pageRect.left, pageRect.top, null);
		}
		else if (flipDirection < 0)
		{
			// Negative direction: the current page stays right of flipOffset while the next page
			// is revealed on the left as the offset grows.
			canvas.save();
			canvas.clipRect(flipOffset, 0, pageRect.width, pageRect.bottom);
			canvas.drawBitmap(currentBitmap, pageRect.left, pageRect.top, null);
			canvas.restore();

			canvas.save();
			canvas.clipRect(0, 0, flipOffset, pageRect.bottom);
			canvas.drawBitmap(nextBitmap, pageRect.left, pageRect.top, null);
			canvas.restore();

			drawFoldShadow(canvas, flipOffset);
			// Stepping inside onDraw means each timer-driven redraw moves the fold by one step.
			stepFlipForward();//// 向前翻
		}
		else
		{
			// Positive direction: the previous page sits right of flipOffset and the current page
			// to its left, while the offset shrinks toward 0.
			canvas.save();
			canvas.clipRect(flipOffset, 0, pageRect.width, pageRect.bottom);
			canvas.drawBitmap(prevBitmap, pageRect.left, pageRect.top, null);
			canvas.restore();

			canvas.save();
			canvas.clipRect(0, 0, flipOffset, pageRect.bottom);
			canvas.drawBitmap(currentBitmap, pageRect.left, pageRect.top, null);
			canvas.restore();

			drawFoldShadow(canvas, flipOffset);
			stepFlipBackward();////向后翻
		}
		super.onDraw(canvas);
	}

	/*** 逐步向前翻页 */
	void stepFlipForward()
	{
		// A twelfth of the width per frame: 640 wide gives 53-pixel steps, so 13 frames pass the
		// edge.
		int step = pageRect.width / 12; // 每次翻页的步长

		flipOffset += step;
		if (flipOffset >= pageRect.width)
		{
			// Bitmaps rotate: the old previous page is recycled, the current one becomes previous
			// and the revealed one current.
			recycleBitmap(prevBitmap);
			prevBitmap = currentBitmap;
			currentBitmap = nextBitmap;
			nextBitmap = null;
			flipDirection = 0;
			// One more redraw shows the settled page, since idle ticks no longer invalidate.
			invalidate();

			if (flipListener != null)
			{
				flipListener.onClick(null);
			}
		}
	}

	/* 逐步向后翻页*/
	void stepFlipBackward()
	{
		int step = pageRect.width / 12; // 每次翻页的步长

		flipOffset -= step;
		if (flipOffset <= 0)
		{
			// Mirror of the forward rotation: the old next page is recycled and the current one
			// becomes next.
			recycleBitmap(nextBitmap);			
			nextBitmap = currentBitmap;
			currentBitmap = prevBitmap;
			prevBitmap = null;

			flipDirection = 0;
			invalidate();

			if (flipListener != null)
			{
				flipListener.onClick(null);
			}
		}
	}

	protected LocalDatabase database = GlobalCache.localDatabase;

	/**
	 * Base rendering is only the page's background image sized to the page; PageTextView overrides
	 * it to draw text on top.
	 */
	Bitmap renderPage(int page)
	{
		String shortname = database.getPageFileName(page);//// 获取故事的页面名称
		String bgfn = anUtils.baseDir + shortname;//// 图片文件名称
		return loadBitmap(bgfn, shortname, pageRect.width, pageRect.height);//// 加载图片文件
	}
	public void setCurrentPage(int page)
	{
		// Clearing both neighbours makes the next flip render its page anew.
		recycleBitmap(currentBitmap);
		currentBitmap = renderPage(page);
		nextBitmap=null;
		prevBitmap=null;
		flipDirection=0;		
		// Idle ticks do not redraw, so the new page is drawn from here.
		invalidate();
	}
	public void startFlipNext(int page)
	{
		// A cached neighbour, such as the page left by an earlier backward flip, is reused and the
		// page argument is then ignored.
		if (nextBitmap == null) nextBitmap = renderPage(page);

		flipOffset = 0;
		flipDirection = -1;
	}
	public void startFlipPrevious(int page)
	{
		if (prevBitmap == null) prevBitmap = renderPage(page);

		// Starts at the right edge and moves toward 0.
		flipOffset = pageRect.width;
		flipDirection = 1;
	}
	public View.OnClickListener flipListener = null;
}
