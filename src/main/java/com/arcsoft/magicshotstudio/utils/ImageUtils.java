/*
 * Static bitmap helpers for reading image dimensions, making greyscale copies, rotating,
 * recycling, decoding from a path and writing JPEG files. Both rotate methods consume their input:
 * a non-zero angle returns a new bitmap and recycles the source through recycleBitmap, while an
 * angle of zero returns the same instance. saveBitmap creates parent folders and leaves an
 * existing file alone, while convertBitmapToJPG writes straight to the path at quality 100.
 */
package com.arcsoft.magicshotstudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * Fills an MSize from the file header alone. The decoder reports -1 for both sides when the
	 * file can't be decoded, and those values are passed through unchecked.
	 */
	public static MSize getImageSize(String path) {
		MSize size = new MSize();
		BitmapFactory.Options opts = new BitmapFactory.Options(); // 只读取图片尺寸
		opts.inJustDecodeBounds = true;
		// 此时返回bm为空,只有宽和高
		BitmapFactory.decodeFile(path, opts);
		size.width = opts.outWidth;
		size.height = opts.outHeight;
		return size;
	}

	/**
	 * Returns a new ARGB_8888 copy drawn through a zero-saturation colour filter, so only
	 * luminance remains. Unlike the rotate methods, it leaves the input bitmap alive and owned by
	 * the caller.
	 */
	public static final Bitmap grey(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(faceIconGreyBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0f);
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
				colorMatrix);
		paint.setColorFilter(colorMatrixFilter);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return faceIconGreyBitmap;
	}

    public static boolean saveBitmap(Bitmap bitmap, String strFileName, int nQuality) {
    	boolean nSucc = true;
        File file = new File(strFileName);
        
        if (!TextUtils.isEmpty(strFileName)) {
        	// The folder part is everything up to and including the last slash: "/sdcard/a/b.jpg"
        	// gives "/sdcard/a/", while "b.jpg" gives index -1 and an empty folder, so the save is
        	// refused.
        	int nIndex = strFileName.lastIndexOf("/");
        	String strPath = strFileName.substring(0, nIndex + 1);
        	if(!TextUtils.isEmpty(strPath)) {
        		 File filePath = new File(strPath);
 	            // The mkdirs result is not checked; a folder that can't be made surfaces later as
 	            // an IOException from createNewFile.
 	            filePath.mkdirs();
        	}else {
        		nSucc = false;
        	}
        }else {
        	nSucc = false;
        }
        
        if(nSucc) {
        	// an existing file is left untouched and counts as success
        	if (!file.exists()) {
                try {
                    file.createNewFile();

                    FileOutputStream fos = new FileOutputStream(file);
                    if (fos != null) {
                    	bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, fos);
                    }
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    nSucc = false;
                    e.printStackTrace();
                }
        	}
        }
        
        return nSucc;
    }
    
    /**
     * createBitmap sizes the result to the rotated bounds, so a 90-degree turn makes 400x200 into
     * 200x400; null or recycled input gives null.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation) {
        Bitmap ret = null;

        if ((source == null) || source.isRecycled()) {
            return null;
        }

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            ret = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(),
                    matrix, true);
            recycleBitmap(source);
        } else {
            ret = source;
        }

        return ret;
	}
	
	
	public static Bitmap rotateBitmap(Bitmap src, int rotate,Bitmap.Config conf) {
        Bitmap srcBitmap = src;
		Bitmap resBitmap = null;
        if((srcBitmap == null) || srcBitmap.isRecycled()){
            return null;
        }
        if(rotate != 0){
        	Matrix matrix = new Matrix();
    		matrix.reset();
    		float[] srcTemp = new float[] {
				0, 
				0,
				srcBitmap.getWidth(), 
				srcBitmap.getHeight(), 
				0,
				srcBitmap.getHeight(), 
				srcBitmap.getWidth(), 
				0};
			
			// rotate the corners to find the bounding box of the rotated image
			matrix.postRotate(rotate, srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2);
			matrix.mapPoints(srcTemp);
				
			float maxX = Math.max(srcTemp[0], Math.max(srcTemp[2], Math.max(srcTemp[4], srcTemp[6])));
			float minX = Math.min(srcTemp[0], Math.min(srcTemp[2], Math.min(srcTemp[4], srcTemp[6])));
			// Example: a 400x200 source turned 90 degrees maps its corners to a 200x400 box,
			// giving width 200 and height 400. At 45 degrees the box is about 424x424 after the
			// cast truncates.
			int width = (int) (maxX - minX);
			float maxY = Math.max(srcTemp[1], Math.max(srcTemp[3], Math.max(srcTemp[5], srcTemp[7])));
			float minY = Math.min(srcTemp[1], Math.min(srcTemp[3], Math.min(srcTemp[5], srcTemp[7])));
			int height = (int) (maxY - minY);
			
			matrix.reset();
			// Shift the source so its centre lands on the centre of the new canvas, then rotate
			// about that centre: for 400x200 into 200x400 the shift is (-100, 100), which moves
			// (200, 100) to (100, 200).
			matrix.setTranslate(-(srcBitmap.getWidth() - width) / 2, -(srcBitmap.getHeight() - height) / 2);
	        matrix.postRotate(rotate, width / 2, height / 2 );
	        
	        resBitmap = Bitmap.createBitmap(width,  
					height, conf) ;
	        
	        Canvas canvas = new Canvas(resBitmap) ;
			canvas.drawBitmap(srcBitmap, matrix, new Paint()) ;
			
			recycleBitmap(srcBitmap);
        }else{
        	resBitmap = srcBitmap;
        }
		return resBitmap;
	
	}

	public static void recycleBitmap(Bitmap oldBitmap) {

		if (oldBitmap != null && !oldBitmap.isRecycled()) {
			oldBitmap.recycle();
		}
	}
	/***
	 * 根据文件路径解码出来一个位图
	 * @param pName 文件路径
	 */
	public final static Bitmap decodeBitmapFile(String pName)
    {
        Bitmap bitmap   = null;
        
        if(null==pName || ""==pName)
        {
            return bitmap;
        }
        
        File file = new File(pName);
        
        // A missing path, a directory or an undecodable file all yield null.
        if(file.exists()&&file.isFile())
        {
           bitmap =  BitmapFactory.decodeFile(pName);

        }
        return bitmap;
    }

	public final static boolean convertBitmapToJPG (Bitmap mbitmap, String DstPath)
    {
        if(null==DstPath || null == mbitmap)
        {
            return false;
        }
        
        try{
            File mThumbnailPath = new File(DstPath);
            // Opening the stream creates or truncates the target. Any exception, including one
            // from a missing parent folder, returns false, and the finally block closes the stream
            // even if compress throws.
            BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(mThumbnailPath));
            try {
                mbitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);

                bos.flush();
            } finally {
                bos.close();
            }
       }
       catch(Exception e){
        
            return false;
       }
    
        return true;
        
    }
}
