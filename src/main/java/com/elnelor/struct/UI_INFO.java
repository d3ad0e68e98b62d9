/*
 * Holds layout and style settings for one UI element: its texts, image names, seven INT_POINT
 * positions, and colour and sizing values.
 */
package com.elnelor.struct;

import com.elnelor.common.INT_POINT;

public class UI_INFO {
    public String label;
	public String hint;
	public String placeholder;
	public String titleText;
	public String caption;
	public String iconPath;
	public String backgroundName;
	public String iconName;
	/**
	 * Every INT_POINT field starts null, so code reading one must check it or set it first.
	 */
	public INT_POINT origin;
    public INT_POINT sizeOffset;
    public INT_POINT center;
    public INT_POINT topLeft;
    public INT_POINT topRight;
    public INT_POINT bottomLeft;
    public INT_POINT bottomRight;
    public int colorValue;
    public int alpha;
    public int borderWidth;
    public int textSize;
    public boolean visible;
    public int padding;
    public int spacing;
    public int columnCount;
    public int maxWidth;
    public int maxHeight;
}
