/*
 * Static helpers for display metrics, named resource lookup, bitmap loading and scaling, copying
 * raw resources to files, zip extraction and a device identifier. Most read class-wide state:
 * setResources supplies the Resources, package name and baseDir, and initDisplayMetrics fills
 * density and the dp sizes, so both must run before the lookups and conversions that use them.
 * Names become ids through getIdentifier after any extension is dropped, and the file-based
 * loaders look under baseDir first and fall back to the bundled resource of the same name. Most
 * failures are printed and turned into null, 0, "" or false rather than thrown; unzipFile throws
 * instead.
 */
package com.elnelor.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class anUtils {	
	static String packageName;
	protected static Resources resources;
	public static float density;
	public static boolean largeScreen;
	public static int screenWidth,screenHeight,displayWidth,displayHeight,dpWidth,dpHeight;
	public static String baseDir;
	/**
	 * requestCodeBase gets 10000 here, before the static block below reads it, since static
	 * initializers run in textual order.
	 */
	public static int msgOpenUrl,msgText,msgShowMessage,msgNone,requestCodeE,requestCodeBase=10000;
	static {
		// Codes are 10001..10005, not in field order: msgOpenUrl=10001, msgText=10002,
		// requestCodeE=10003, msgShowMessage=10004, msgNone=10005.
		msgOpenUrl=requestCodeBase+1;
		msgText=requestCodeBase+2;
		requestCodeE=requestCodeBase+3;
		msgShowMessage=requestCodeBase+4;
		msgNone=requestCodeBase+5;
	}
	
	public static int reservedNumber;
	public static boolean useChinese=true;
	public static String appName,reservedTextTwo,osVersion,androidId,deviceModel;

	public static float dpToPx(float dp) {
	    // Needs setResources first; resources is null until then.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	public static float pxToDp(float px) {
		// Uses the density cached by initDisplayMetrics; before that call it is 0 and the result
		// is infinite or NaN.
		return px/density;
	}

	public static void initDisplayMetrics(int screenWidth, int screenHeight) {
		anUtils.screenHeight=screenHeight;
		anUtils.screenWidth=screenWidth;
		// density comes out as pixels per dp; e.g. a 1080-pixel width at density 2.625 gives
		// dpWidth 411, the cast dropping the fraction of 411.43.
		anUtils.density  = dpToPx(1.0f);
		anUtils.dpWidth=(int)(screenWidth/anUtils.density);
		anUtils.dpHeight=(int)(screenHeight/anUtils.density);
	}
	
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getSdkVersion() {
		return android.os.Build.VERSION.SDK;
	}

	public static String getReleaseVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	
	public static void setResources(Resources r,String appPackageName,String runBaseDir) { 
		resources = r; 
		packageName = appPackageName; 
		baseDir=runBaseDir;
	}
    
    public static boolean checkLargeScreen(Context context) {
    	Configuration conf = context.getResources().getConfiguration();
		// Size classes are ordered, so large and xlarge layouts both pass; the result is also
		// cached for isLargeScreen.
		boolean result = (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		largeScreen=result;
		return result;
    }
    public static boolean isLargeScreen() {
    	return largeScreen;
    }
	public static boolean isTallScreen() {
		
		// displayWidth and displayHeight are not assigned by this class's methods and start at 0.
		// E.g. 1080 x 2160 gives 2.0: tall, but not extra tall, since both tests are strict.
		return (float)displayHeight/displayWidth >1.75;
	}
	public static boolean isExtraTallScreen() {
		
		return (float)displayHeight/displayWidth > 2.0;
	}
	public static int scaleSize(int value) {
		// Multiplying before dividing keeps integer precision: value 100 at displayWidth 1080
		// gives 108000 / 480 = 225.
		return value * displayWidth/480;
	}
	
    public static int getDrawableId(String resName) {
    	String[]arr=StrCls.split(resName, ".");
    	// Only the first piece of the name split at "." is looked up, so "bg.png" finds drawable
    	// bg; getIdentifier gives 0 when there is none.
    	return resources.getIdentifier(arr[0], "drawable", packageName);
    }
    
    public static int getRawId(String resName) {
    	String[]arr=StrCls.split(resName, ".");
    	return resources.getIdentifier(arr[0], "raw", packageName);
    }
    
    public static int getId(String resName) {
    	// Unlike the drawable and raw lookups, the name is used whole.
    	return resources.getIdentifier(resName, "id", packageName);
    }
    
    
    static Bitmap loadDrawableBitmap(String resName) {
    	return BitmapFactory.decodeResource(resources, getDrawableId(resName));
    }
    
    public static Bitmap decodeFileOrDelete(String filePath) {
    	if (!FileCls.fileExists(filePath)) return null;
    	Bitmap bmp = BitmapFactory.decodeFile(filePath);
    	// A file that exists but does not decode is deleted, so the next call returns null without
    	// trying it again.
    	if (bmp==null) FileCls.deleteFile(filePath);
    	return bmp;
    }
    
    public static void saveBitmap(Bitmap bmp,String filePath) {
		if (bmp==null) return ;
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			// Only an extension matching "jpg" gives JPEG; anything else gives PNG, which ignores
			// the quality value.
			if (StrCls.compare(FileCls.getFileExt(filePath), "jpg")==0) bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			else bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public static Bitmap loadBitmapInDir(String dir,String fileName) {
    	// A file under dir wins; otherwise the drawable of the same name is used.
    	if (FileCls.fileExists(dir+fileName)) return BitmapFactory.decodeFile(dir+fileName);
    	else return loadDrawableBitmap(fileName);
    }
    
    public static Bitmap loadBitmap(String fileName) {
    	return loadBitmapInDir(baseDir,fileName);
    }
    
    public static Bitmap scaleBitmap(Bitmap bitmap, float width,float height) {
    	if (bitmap == null  || width<=0 || height<=0) return null;
    	
    	int imgWidth = bitmap.getWidth();
    	int imgHeight = bitmap.getHeight();
    	// A bitmap already at the requested size is returned as the same object; other sizes are
    	// truncated to int.
    	if (imgWidth==width && imgHeight==height) return bitmap;

    	return Bitmap.createScaledBitmap(bitmap, (int)width, (int)height,true);
    }
    
    public static Bitmap scaleBitmapRes(int resId,float width,float height) {
   	 Bitmap bitmap=BitmapFactory.decodeResource(resources, resId);
    	// Returns null for a non-positive size, whereas scaleBitmapPath returns the unscaled
    	// bitmap then.
    	if(width<=0||height<=0) return null;
    	return scaleBitmap(bitmap,width,height);
    }
    
    
    public static Bitmap scaleBitmapPath(String drawableName,float width,float height) {
   	 Bitmap bitmap=loadDrawableBitmap(drawableName);
    	if(width<=0||height<=0) return bitmap;
    	return scaleBitmap(bitmap,width,height);
    }
    
    // Largest power-of-two sample size that keeps both halves above the requested size
    private static int calcSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int sampleSize = 1;

		// E.g. 4000 x 3000 asked at 500 x 500: halves are 2000 x 1500, sizes 1 and 2 pass and
		// double, at 4 the half-height 375 is not above 500, so 4 is returned and the decode is
		// 1000 x 750. Images not larger than the request keep 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / sampleSize) > reqHeight
					&& (halfWidth / sampleSize) > reqWidth) {
				sampleSize *= 2;
			}
		}

		return sampleSize;
	}

    public static Bitmap rotateBitmap(Bitmap bm, int translateX, int translateY, int orientationDegree) {
		int bmpHeight = bm.getHeight();
		int bmpWidth = bm.getWidth();
		Matrix matrix = new Matrix();
		// Offsets are halved with integer division, and the rotation is applied after the
		// translation.
		matrix.setTranslate(translateX/2, translateY/2);
		matrix.postRotate(orientationDegree);
		return Bitmap.createBitmap(bm, 0, 0, bmpWidth, bmpHeight, matrix, true);
	}
    
    private static Bitmap scaleAndRecycle(Bitmap bm, int reqWidth, int reqHeight) {
		Bitmap bmp = Bitmap.createScaledBitmap(bm, reqWidth, reqHeight, false);

		// createScaledBitmap can return its input when the size already matches; recycling only a
		// different source keeps the result usable.
		if (bm != bmp) {
			bm.recycle();
		}
		return bmp;
	}
    
    public static Bitmap decodeResourceScaled(int resId, int reqWidth, int reqHeight) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
		BitmapFactory.decodeResource(resources, resId, options);

		options.inSampleSize = calcSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeResource(resources, resId, options);

		// The result is exactly reqWidth x reqHeight, so the aspect ratio is not kept.
		return scaleAndRecycle(bmp, reqWidth, reqHeight);
	}
    
    
    public static Bitmap decodeFileScaled(String path, int reqWidth, int reqHeight) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calcSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, options);

		return scaleAndRecycle(bmp, reqWidth, reqHeight);
	}
    
    public static boolean isExternalStorageReady(){
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());    	
    }
   
    public static String readRawText(int resId) {    	
    	String res="";
		try {
	        InputStream stream = resources.openRawResource(resId);
	        // A buffer sized by available() is filled by one read and decoded as UTF-8; any
	        // exception leaves "".
	        byte buffer[] = new byte[stream.available()];
	        stream.read(buffer);
	        res = new String(buffer, "utf-8");
	        stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return res;
    }
    
    public static String[] readRawLines(String resName) {
    	String res=readRawText(getRawId(resName));
    	// Lines must end in CR LF; text with bare LF endings comes back as one element, and split
    	// drops trailing empty lines.
    	return res.split("\r\n");
    }
    public static int readRawLinesInto(String resName,List<String> arr) {
    	return StrCls.splitToList(readRawText(getRawId(resName)),"\r\n",arr);
    }
    
    public static int getRawSize(int resId) {
    	int size=0;
    	try {
	        InputStream stream = resources.openRawResource(resId);
	        // available() is taken as the size; a failure, e.g. id 0 from a missing name, gives 0.
	        size=stream.available();
	        stream.close();
    	}catch(Exception e) {
    		e.printStackTrace();
    		return 0;
    	}
    	return size;
    }
    public static int getRawSizeByName(String resName) {
    	return getRawSize(getRawId(resName));    	
    }
    
    
    public static boolean copyRawToFile(int resId,String filePath) {
    	try {
	        InputStream stream = resources.openRawResource(resId);
	        // Bytes are copied unchanged; any exception, a missing id included, gives false.
	        byte buffer[] = new byte[stream.available()];
	        stream.read(buffer);
	        stream.close();
	        try (OutputStream output=new FileOutputStream(filePath)) {
	        output.write(buffer,0,buffer.length);
	        output.flush();
	        }
    	}catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    public static boolean copyRawNameToFile(String resName,String filePath) {
    	int resId=getRawId(resName);
    	if (resId!=0) {
    		// The content passes through readRawText's UTF-8 decoding, unlike copyRawToFile's byte
    		// copy.
    		FileCls.writeFile(filePath, readRawText(resId));
    		return true;
    	}
    	return false;
    }
    
    public static void rawToFile(String fileName,boolean overWrite) {
    	int resId=getRawId(fileName);
    	if (resId==0) return;
    	if (overWrite) {
    		// The resource is found without the extension but the file keeps the full name:
    		// "help.txt" from raw help goes to baseDir + "help.txt". Overwrite deletes first;
    		// otherwise an existing file is kept.
    		FileCls.deleteFile(baseDir+fileName);
    		copyRawToFile (resId,baseDir+fileName);
    	}else {
    		if (!FileCls.fileExists(baseDir+fileName)) copyRawToFile (resId,baseDir+fileName);
    	}
    }
   
    /**
     * Same as rawToFile(fileName, false): an existing file is never replaced.
     */
    public static void rawToFile(String fileName) { extractRawFileDefault(fileName); }
    public static void extractRawFileDefault(String fileName) {
    	rawToFile(fileName,false);
    }
    
    public static void extractBitmapFile(String fileName,boolean overWrite) {
    	if (overWrite) {
    		FileCls.deleteFile(baseDir+fileName);
    		// The drawable is decoded and re-encoded by saveBitmap, so the format follows the
    		// file's extension, not the source.
    		saveBitmap(loadDrawableBitmap(fileName),baseDir+fileName);
    	}else {
    		if (!FileCls.fileExists(baseDir+fileName)) saveBitmap(loadDrawableBitmap(fileName),baseDir+fileName);
    	}
    }
    
    public static void unzipFile(String filePath,String targetFolder) throws IOException,FileNotFoundException,ZipException {
        ZipFile zf = new ZipFile(filePath);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
                 ZipEntry entry = ((ZipEntry) entries.nextElement());
                 String zipEntryName=entry.getName();                
                 String path=(targetFolder+"/"+zipEntryName);
                 // Names such as "../x" that resolve outside targetFolder stop extraction with a
                 // ZipException, leaving entries already written on disk.
                 if (!isInsideFolder(targetFolder+"/", path)) {
                	 zf.close();
                	 throw new ZipException("Entry outside target folder: "+zipEntryName);
                 }
                 if (entry.isDirectory()) {
                	 File fdir = new File(path);
                	 if (!fdir.exists())fdir.mkdirs();
                 }
                 else {          
                	 // Parent folders are made for file entries too, since an archive need not
                	 // list directory entries.
                	 String fdir=path.substring(0,path.lastIndexOf("/"));
                	 File fd= new File(fdir);
                	 if (!fd.exists()) fd.mkdirs();                     
                	 try (OutputStream os = new BufferedOutputStream(new FileOutputStream(targetFolder+"/"+zipEntryName));
                	 InputStream is = new BufferedInputStream(zf.getInputStream(entry))) {
                	 int readLen = 0;                  
                	 byte[] buf = new byte[1024];                  
                	 // Copies in 1 KB chunks; try-with-resources closes both streams for each
                	 // entry.
                	 while ((readLen = is.read(buf)) != -1) {
                		  os.write(buf, 0, readLen);
                	 }
                	 }
                 }
           }
           zf.close();
    }
    
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (target.equals(base)) return true;
        // The trailing separator keeps a sibling such as /data/out2 from matching base /data/out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    
	// SHA1 of android id, serial and a build-derived UUID; random UUID as fallback
	public static String getDeviceId(Context context) {
		// Joins android id, serial and the dashless device UUID, putting "|" after each of the
		// first two that is non-empty, then returns the SHA-1 of that text as 40 uppercase hex
		// characters.
		StringBuilder deviceId = new StringBuilder();


		String androidId = getAndroidId(context);
		if (androidId != null && androidId.length() > 0) {
			deviceId.append(androidId);
			deviceId.append("|");
		}

		String serial = getSerial();
		if (serial != null && serial.length() > 0) {
			deviceId.append(serial);
			deviceId.append("|");
		}


		String devUuid = getDeviceUuid();
		devUuid = devUuid.replaceAll("-", "");
		if (devUuid != null && devUuid.length() > 0) {
			deviceId.append(devUuid);
		}

		if (deviceId.length() > 0) {
			try {
				String deviceIdSHA1 = toHexString(sha1Bytes(deviceId
						.toString()));
				// sha1Bytes gives an empty array on failure, which becomes "" here and falls
				// through to the random UUID.
				if (deviceIdSHA1 != null && deviceIdSHA1.length() > 0) {
					return deviceIdSHA1;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// This fallback is 32 lowercase hex characters and differs on every call.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		return uuid;
	}

	
	public static String getAndroidId(Context context) {
		String androidId;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
			androidId = "";
		}

		return androidId;
	}

	private static String getSerial() {
		String serial;
		try {
			serial = android.os.Build.SERIAL;
		} catch (Exception e) {
			e.printStackTrace();
			serial = "";
		}

		return serial;
	}

	private static String getDeviceUuid() {
		String devUuid;
		try {
			// The UUID's high half is the hash of a fixed prefix followed by the last digit of
			// each Build field's length; the low half is SERIAL's hash.
			String s = "3883756" + android.os.Build.BOARD.length() % 10
					+ android.os.Build.BRAND.length() % 10
					+ android.os.Build.DEVICE.length() % 10
					+ android.os.Build.HARDWARE.length() % 10
					+ android.os.Build.ID.length() % 10
					+ android.os.Build.MODEL.length() % 10
					+ android.os.Build.PRODUCT.length() % 10
					+ android.os.Build.SERIAL.length() % 10;
			UUID deviceUuid = new UUID(s.hashCode(), android.os.Build.SERIAL.hashCode());
			devUuid = deviceUuid.toString();
		} catch (Exception e) {
			e.printStackTrace();
			devUuid = "";
		}

		return devUuid;
	}

	private static byte[] sha1Bytes(String s) {
		try {
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
			sha1Digest.reset();
			sha1Digest.update(s.getBytes("UTF-8"));
			return sha1Digest.digest();
		} catch (Exception e) {
		}

		return "".getBytes();
	}
	
	private static String toHexString(byte[] bytes) {
		StringBuilder sha1HexBuf = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking gives 0..255 and single digits are padded, so 0x0A becomes "0a", then "0A"
			// after upper-casing.
			String partHex = Integer.toHexString(0xFF & bytes[i]);
			if (partHex.length() == 1) {
				sha1HexBuf.append("0");
			}
			sha1HexBuf.append(partHex);
		}

		return sha1HexBuf.toString().toUpperCase(Locale.CHINA);
	}

	
	public static void setBackgroundRes(View view,String resName) {
		// getDrawableId drops any extension from the name.
		view.setBackgroundResource(anUtils.getDrawableId(resName));
	}
}
