/*
 * Keeps a point as ints, cutting each float's fraction toward zero.
 */
package com.elnelor.common;

/**
 * Point in whole units.
 */
public class CGPoint {
	public int x,y;

	public CGPoint(float x,float y) {
		this.x=(int)x;
		this.y=(int)y;
	}
}
