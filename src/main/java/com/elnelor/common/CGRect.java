/*
 * Keeps a rectangle as ints, cutting each float toward zero.
 */
package com.elnelor.common;

/**
 * Rectangle with its origin at the top-left corner. Values come in as floats and are kept as
 * whole units.
 */
public class CGRect {
	public int x,y,width,height;

	public CGRect(float x,float y,float width,float height) {
		this.x=(int)x;
		this.y=(int)y;
		this.width=(int)width;
		this.height=(int)height;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getRight() { return x+width; }
	public int getBottom() { return y+height; }

	public boolean contains(int px,int py) {
		// Half-open: x=10 with width 5 holds 10 through 14, not 15.
		return px>=x && px<x+width && py>=y && py<y+height;
	}
}
