/*
 * Draws a waiting spinner: the constructor loads the bitmap once, then each onDraw call advances a
 * frame counter, rotates the bitmap by it, and draws the result offset by half its size from
 * Screen's drawX and drawY.
 */
package com.elnelor.fsui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elnelor.common.CGRect;
import com.elnelor.common.anUtils;

public class fsWaitView extends fsView {
	
	private Bitmap spinnerBitmap;
	private int    frameIndex = 0;
	
	int drawX;
	int drawY;
	
	public fsWaitView(String bitmapPath, CGRect frame) {
		
		super(frame);
		
		spinnerBitmap =  anUtils.scaleBitmapPath(bitmapPath, 0.0F, 0.0F);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// Only ever incremented, so the rotation argument keeps growing from one draw to the next.
		frameIndex ++;
		
		// each frame the spinner is rotated one step further and centred on the screen
		Bitmap bitmap = anUtils.rotateBitmap(spinnerBitmap, spinnerBitmap.getWidth(), spinnerBitmap.getHeight(), frameIndex);
		
		drawX = Screen.drawX - bitmap.getWidth()/2;
		drawY = Screen.drawY - bitmap.getHeight()/2;
		
		drawBitmap(canvas, bitmap, drawX, drawY);
		
	}
}
