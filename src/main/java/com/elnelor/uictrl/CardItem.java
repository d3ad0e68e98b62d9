/*
 * Holds one card's label, an alternate label, a normal and a selected bitmap, its bounds and a
 * public selection flag. The constructor sets both labels to the same text, and getBitmap returns
 * the bitmap that matches the current selected flag.
 */
package com.elnelor.uictrl;

import android.graphics.Bitmap;

import com.elnelor.common.CGRect;

class CardItem
{
    private String text;
    private String altText;
    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;
    public boolean selected = false;
    public CGRect bounds;

    CardItem(CGRect rc, String atext, Bitmap normalBack, Bitmap selectedBack)
    {
        bounds = rc;
        text = atext;
        altText = atext;
        normalBitmap = normalBack;
        selectedBitmap = selectedBack;
    }

    public void setText(String atext)
    {
        text = atext;
        // The alternate label follows the new text only while it is empty, so a non-empty value is
        // kept: built with "A" and then given "B", the alternate label stays "A".
        if (altText.isEmpty())
            altText = atext;
    }

    public String getText()
    {
        return text;
    }

    public void setAltText(String atext)
    {
        altText = atext;
    }

    public String getAltText()
    {
        return altText;
    }

    public Bitmap getBitmap()
    {
        if (selected)
            return selectedBitmap;
        return normalBitmap;
    }

    public void setNormalBitmap(Bitmap bitmap)
    {
        normalBitmap = bitmap;
    }

    public void setSelectedBitmap(Bitmap bitmap)
    {
        selectedBitmap = bitmap;
    }
}
