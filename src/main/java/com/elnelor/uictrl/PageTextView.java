/*
 * Renders a story page into a bitmap: the page's background image is loaded first, then, if a
 * per-book script file exists, the rows of that page's section are drawn over it as titles, body
 * text, pinyin, memos and images. renderPage sets default sizes for the screen class, loadSettings
 * overrides them from the script's DefaultUI section and later from any SetUI row, and
 * drawPageContent walks the rows with a shared line counter that fixes each row's vertical
 * position. The drawing helpers read the size and color fields, so settings must be loaded before
 * anything is drawn.
 */
package com.elnelor.uictrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.BaseDB;

import java.util.ArrayList;
import java.util.List;

public class PageTextView extends PageView
{
	/**
	 * Ratio of the display width to a 640-pixel reference; script sizes are multiplied by it, e.g.
	 * a 1280-pixel-wide display gives 2.0.
	 */
	float scale=anUtils.displayWidth/640f;
	public PageTextView(Context context, int width, int height,String bookCode)
	{
		super(context, width, height);
		scriptName = bookCode;
	}
	public int rowHeight;
	public int memoSize;		// 字体高度
	public int pinyinSize;
	public int textSize;
	public int titleSize;
	public int textOffset;
	public int pyOffset;
	/**
	 * Index into comma-separated size lists in the script: 0 for large screens, 1 for extra-tall
	 * ones, 2 otherwise.
	 */
	public int sizeLevel;
	
	int titleColor;
	int pinyinColor;
	int textColor;
	/**
	 * Read from the System/Enc key with a default of true; when set, text fields pass through
	 * StrCls.decrypt before drawing.
	 */
	boolean isEncrypted;
	String scriptName;

	@Override
	Bitmap renderPage(int page)
	{
		String shortname = database.getPageFileName(page);//// 获取故事的页面名称
		String bgfn = anUtils.baseDir + shortname;//// 图片文件名称
		Bitmap newb = loadBitmap(bgfn, shortname, pageRect.width, pageRect.height);//// 加载图片文件

		// Large screen is tested first, so a screen that is both large and extra-tall gets the
		// large-screen values.
		sizeLevel = anUtils.isLargeScreen() ? 0 : anUtils.isExtraTallScreen() ? 1 : 2;
		rowHeight = anUtils.isLargeScreen() ? 22 : anUtils.isExtraTallScreen() ? 38 : 28;

		titleSize = anUtils.isLargeScreen() ? 18 : anUtils.isExtraTallScreen() ? 35 : 27;
		textSize = anUtils.isLargeScreen() ? 17 : anUtils.isExtraTallScreen() ? 30 : 25;
		pinyinSize = anUtils.isLargeScreen()? 8 : anUtils.isExtraTallScreen()?13:12;
		memoSize = anUtils.isLargeScreen() ? 10 : anUtils.isExtraTallScreen() ? 15 : 14;
		String scriptfn = anUtils.baseDir+String.format("%s_script.txt", scriptName);
		// Without a script the page is only its background image.
		if (!FileCls.fileExists(scriptfn)) return newb;

		// DefaultUI sizes must be in place before drawing, because every drawing helper reads
		// these fields.
		loadSettings(scriptfn, "DefaultUI");
		drawPageContent(newb, scriptfn, page);
		return newb;
	}
	/**
	 * Pads each space-separated syllable to at least six characters so the syllables line up in
	 * columns; a lone "-" becomes nine spaces as a gap, and "ni hao" becomes "ni    hao   ".
	 */
	String formatPinyin(String src)
	{
		String[] arr = StrCls.split(src, " ");
		int len = arr.length;
		String result = "";
		for (int i = 0; i < len; i++)
		{
			if (arr[i].equals("-"))
				result += "         ";
			else
				result += String.format("%-6s", arr[i]);
		}
		return result;
	}
	/**
	 * Treats the input as alternating pinyin/character pairs and keeps the even-indexed items,
	 * padded as in formatPinyin; "ni 你 hao 好" keeps "ni" and "hao". A trailing unpaired item is
	 * dropped because the loop runs len/2 times.
	 */
	String formatPairedPinyin(String src)
	{
		String[] arr = StrCls.split(src, " ");
		int len = arr.length;
		String result = "";
		for (int i = 0; i < len / 2; i++)
		{
			if (arr[i * 2].equals("-"))
				result += "         ";
			else
				result += String.format("%-6s", arr[i * 2]);
		}
		return result;
	}
	/**
	 * Partner of formatPairedPinyin that keeps the odd-indexed item of each pair, each followed by
	 * one space, so "ni 你 hao 好" gives "你 好 ".
	 */
	String getText(String src)
	{
		String[] arr = StrCls.split(src, " ");
		int len = arr.length;
		String result = "";
		for (int i = 0; i < len / 2; i++)
		{
			if (arr[i * 2 + 1].equals("-"))
				result += "         ";
			else
				result += String.format("%s ", arr[i * 2 + 1]);
		}
		return result;
	}
	
	// 读取按屏幕宽度缩放后的尺寸；值可以是单个数字，或按 sizeLevel 选取的逗号分隔列表
	int readScaledSize(String ssfn,String scrName, String key, int sizeLevel, int defaultValue)
	{
		// Script values are scaled by the display ratio and doubled: 12 on a 960-wide display
		// gives (int)(12*1.5*2) = 36.
		int sizeFactor = 2;
		String valstr = database.readString(scrName, key, "");
		if (StrCls.isEmpty(valstr)) return defaultValue;

		// At most three parts, one per sizeLevel; a single value applies at every level.
		String[] values = StrCls.split(valstr, ",", 3);
		int len = values.length;

		if (len == 1) 
			return (int)(StrCls.toInt(valstr, defaultValue)*scale*sizeFactor);
		else if (sizeLevel >= 0 && sizeLevel < len)
		{
			// An empty slot, such as the middle one in "20,,30", or a level beyond the list,
			// returns the default unscaled.
			if (StrCls.isEmpty(values[sizeLevel])) return defaultValue;
			return (int)(StrCls.toInt(values[sizeLevel], defaultValue)*scale*sizeFactor);
		}
		else
			return defaultValue;

	}
	void drawImage(String imageName,float xp,float yp,float width,float height, Canvas canvas)
	{
		String bmName = BaseDB.dataDir + imageName;
		Bitmap bm = loadBitmap(bmName, imageName, width, height);
		
		drawBitmap(canvas, bm, pageRect.left + xp, pageRect.top + yp);
	}
	
	void drawTitle(String title,float x,float y,float width,float height,Canvas canvas)
	{
		boldText = true;
		drawText(title, canvas, x - width / 2, y, width, titleColor, titleSize, 0);
	}
	void drawBodyText(String text,float x,float y,float width,float height,Canvas canvas)
	{
		boldText = true;
		drawText(text, canvas, x - width / 2, y, width, textColor, textSize,0);
	}
	void drawPinyin(String pinyin,float x,float y,float width,float height,Canvas canvas)
	{
		boldText = false;
		drawText(pinyin, canvas, x - width / 2, y, width,pinyinColor, pinyinSize,0);
	}
	/**
	 * Greedy wrap by measured glyph widths: characters accumulate until the running width exceeds
	 * maxWidth, then the line breaks before that character, which starts the next line. An empty
	 * string yields no lines.
	 */
	List<String> wrapText(String mText, int maxWidth, int textSize) {   
	    List<String> lines = new ArrayList<String>();   
	    Paint paint = new Paint();   
	    paint.setTextSize(textSize);   
	    paint.setTypeface(Typeface.SANS_SERIF);   
	    int nums = mText.length();   
	    float lineWidth = 0;
	    int start = 0;   
	    float[] width = new float[nums];   
	    paint.getTextWidths(mText, width);   
	    for (int i = 0; i < nums; i++) {   
	        lineWidth += width[i];   
	        if (lineWidth > maxWidth) {   
	            lines.add(mText.substring(start, i));   
	            start = i;   
	            lineWidth = width[i];   
	        }   
	    }   
	    if (lineWidth > 0)   
	        lines.add(mText.substring(start, nums));   
	    return lines;   
	} 
	/**
	 * Splits on CRLF, wraps each paragraph to the given width and draws every wrapped line below
	 * the previous one, numbering lines across paragraphs so they never overlap.
	 */
	void drawMemo(String text,float x,float y,float width,float height,Canvas canvas)
	{
		boldText = false;
		textShadow = false;

		if (StrCls.isEmpty(text)) return;

		String[] lines = StrCls.split(text, "\r\n");
		int line = 0;
		for (int k=0;k<lines.length;k++)
		{
			List<String> lineArr = wrapText(lines[k],(int)width,memoSize);//// 按每行的宽度对备注文字进行拆分
			for (int i = 0; i < lineArr.size(); i++)
			{
				// Line n is drawn at y + memoSize/2 + n*(memoSize+5); with memoSize 15 and y 30
				// the first three lines land at 37, 57 and 77.
				float yp = y + memoSize / 2 + (memoSize + 5) * (line++);
				drawText(lineArr.get(i), canvas, x, yp, pageRect.width, Color.BLACK, memoSize, -1);
			}
		} 
	}

	/**
	 * Each size keeps its current value when the named section lacks the key, so a SetUI section
	 * only needs the keys it changes.
	 */
	void loadSettings(String filename,String scrName)
	{
		configPath = filename;

		isEncrypted = FileCls.readIniBool(configPath, "System", "Enc", true);
		rowHeight = readScaledSize(configPath, scrName, "RowHeight", sizeLevel, rowHeight);
		titleSize = readScaledSize(configPath, scrName, "TitleSize", sizeLevel, titleSize);
		textSize = readScaledSize(configPath, scrName, "TextSize", sizeLevel, textSize);
		pinyinSize = readScaledSize(configPath, scrName, "PinyinSize", sizeLevel, pinyinSize);
		memoSize = readScaledSize(configPath, scrName, "MemoSize", sizeLevel, memoSize);
		textOffset = readScaledSize(configPath, scrName, "textOffset", sizeLevel, textOffset);
		pyOffset = readScaledSize(configPath, scrName, "pyOffset", sizeLevel, pyOffset);
	}
	String configPath;
	/**
	 * Reads section "Page<n>" row by row; each row is a |-separated record whose first field picks
	 * the element type, and rows that take vertical space advance line.
	 */
	void drawPageContent(Bitmap newb, String scriptfn,int page)
	{
		String pageName = String.format("Page%d", page);
		List<String> datas = new ArrayList<String>();

		// Nonpositive sizes left by the settings get fixed fallbacks.
		if (titleSize<=0) titleSize = 35;
		if (textSize<=0) textSize = 30;
		if (pinyinSize<=0) pinyinSize = 13;
		if (memoSize<=0) memoSize = 15;
		if (rowHeight<=0) rowHeight = 40;
		
		titleColor = Color.BLACK;
		textColor = 0xffa52a2a;
		pinyinColor = Color.BLACK;
		
		Canvas canvas = new Canvas(newb);

		int count = database.readSection(pageName, datas);// 读取该页的数据

		int line = 0;

		for (int i = 0; i < count; i++)
		{
			String data = datas.get(i);//// 获取每一行的文字信息

			if (StrCls.isEmpty(data) || StrCls.startsWith(data, "//")) continue; // 跳过注释和空行

			String[] fields = StrCls.split(data, "|", 10);
			int top = 30 + rowHeight * line;
			if (StrCls.compare(fields[0], "Text") == 0)///// 正文
			{
				String text = isEncrypted ? StrCls.decrypt(fields[1], "") : fields[1];// 如果有文字加密

				drawBodyText(text, pageRect.width / 2.0f + textOffset, top, pageRect.width,rowHeight, canvas);
			}
			else if (StrCls.compare(fields[0], "Pinyin") == 0)/////"Pinyin"判断语言的是拼音的情况
			{
				String text = formatPinyin(isEncrypted ? StrCls.decrypt(fields[1], "") : fields[1]);
				int ipy = StrCls.toInt(fields[2], pyOffset);
				float x = pageRect.width / 2.0f + textOffset + ipy;

				drawPinyin(text, x, top, pageRect.width,rowHeight,canvas);
			}
			else if (StrCls.compare(fields[0], "Title") == 0)/////"Title"情况
			{
				String text = isEncrypted ? StrCls.decrypt(fields[1], "") : fields[1];
				drawTitle(text, pageRect.width / 2.0f, top, pageRect.width,rowHeight, canvas);
			}
			else if (StrCls.compare(fields[0], "Memo") == 0)
			{
				// A memo reserves rows lines: line grows by rows-1 here and by one at the loop
				// end, so a 3-row memo pushes the next row down by 3*rowHeight.
				int rows = StrCls.toInt(fields[1],1);
				String text = isEncrypted ? StrCls.decrypt(fields[2], "") : fields[2];
				text=text.replaceAll("<br>","\r\n");
				drawMemo(text, 50, top, pageRect.width-100, rowHeight*rows, canvas);
				line+=rows-1;
			}
			else if (StrCls.compare(fields[0], "PyText") == 0)
			{
				String text = isEncrypted ? StrCls.decrypt(fields[1], "") : fields[1];
				text = formatPairedPinyin(fields[1]);
				int ipy = StrCls.toInt(fields[2], pyOffset);
				float x = pageRect.width / 2.0f + textOffset + ipy;

				drawPinyin(text, x, top, pageRect.width, rowHeight, canvas);
				line++;

				text = getText(fields[1]);
				top += rowHeight;
				drawBodyText(text, pageRect.width / 2.0f + textOffset, top, pageRect.width, rowHeight, canvas);
			}
			else if (StrCls.compare(fields[0], "Image") == 0)
			{
				// Field 2 holds x,y,width,height relative to the page's top-left corner; images
				// take no line.
				String[] rect = StrCls.split(fields[2], ",", 4);
				int left = StrCls.toInt(rect[0]);
				int ttop = StrCls.toInt(rect[1]);
				int width = StrCls.toInt(rect[2]);
				int height = StrCls.toInt(rect[3]);

				drawImage(fields[1], left, ttop, width,height, canvas);
				continue;
			}
			else if (StrCls.compare(fields[0], "SetUI") == 0)
			{
				// Switches sizes mid-page for the rows that follow.
				loadSettings(scriptfn, fields[1]);
				continue;
			}
			else if (StrCls.compare(fields[0], "None") == 0)
			{
				// Blank row that only advances the line.
				line++;
				continue;
			}
			else
			{
				// Unknown row types are skipped without taking a line.
				continue;
			}
			line++;
		}
	}

}
