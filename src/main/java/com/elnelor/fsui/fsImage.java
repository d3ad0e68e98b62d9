/*
 * Image view that shows a bitmap fitted to its layout, or else a resource id. setImagePath and
 * loadImageFromFile fill the bitmap, using sampled loading when useSampling is set. loadImage
 * prefers a file under the given directory and falls back to the bare name as a path. A loaded
 * bitmap takes precedence over the resource when drawing.
 */
package com.elnelor.fsui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elnelor.common.CGRect;
import com.elnelor.common.FileCls;

public class fsImage extends fsView {
    public fsImage(CGRect rect) {
        super(rect);
    }

    int imageIndex;
    Bitmap bitmap=null;
    int resourceId=0;
    int scaleMode=0;
    public boolean useSampling=false;

    @Override
    public void onDraw(Canvas canvas) {
        if(visible==false)
            return;
        try {
            // The resource is drawn only while no bitmap is loaded; with neither, nothing is
            // drawn.
            if (bitmap != null) {
                drawBitmap(canvas, bitmap);
            } else {
                if (resourceId != 0) {
                    drawResource(canvas,Layout.paddingLeft,Layout.paddingTop,Layout.innerWidth,Layout.innerHeight, resourceId);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
    public String imagePath;
    public boolean setImagePath(String path){
        imagePath=path;
        if(useSampling) {
            bitmap = loadSampledPath(path, Layout.width, Layout.height);
        }else{
            bitmap=scaleBitmapPath(path,Layout.width, Layout.height);
        }
        // Reports whether a bitmap was produced.
        return bitmap!=null;
    }

    public boolean loadImageFromFile(String imageFile){
        Bitmap decoded=this.decodeFileOrDelete(imageFile);
        if(useSampling) {
            bitmap = loadSampledFile(imageFile, Layout.width, Layout.height);
        }else{
            bitmap = this.scaleBitmap(decoded, Layout.width, Layout.height);
        }
        return true;
    }

    public boolean loadImage(Resources resources,String dir,String imageName){
        // Plain concatenation: dir "/a/" and name "b.png" give "/a/b.png", so dir needs its
        // trailing separator.
        if(FileCls.fileExists(dir+imageName))
        {
            return loadImageFromFile(dir+imageName);
        }else{
            // The fallback passes the name alone, without dir.
            return setImagePath(imageName);
        }
    }

    public void setResourceId(int imageResID) {
        // Takes effect only while bitmap is null.
        resourceId =imageResID;
    }
}
