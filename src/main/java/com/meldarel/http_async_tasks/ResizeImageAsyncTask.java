/*
 * Scales a bitmap to fit within 320 wide by 480 high while keeping its aspect ratio. resizeBitmap
 * works out the target size and returns a filtered scaled copy, and doInBackground runs it on the
 * first argument before returning null.
 */
package com.meldarel.http_async_tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

public class ResizeImageAsyncTask extends AsyncTask<Bitmap, Void, Void> {
	Context context;
	
    public Bitmap resizeBitmap(Bitmap image)
    {
    	int width = image.getWidth();
    	int height = image.getHeight();
    	Log.i("size before",String.valueOf(width)+"*"+String.valueOf(height));
    	int maxPossibleHeight = 480;
    	int maxPossibleWidth = 320;
    	
    	// The ratio decides which limit binds. Example: 1000x1000 has ratio 1.0, above 320/480 ≈
    	// 0.667, so it becomes 320x320. A 600x1200 image has ratio 0.5, so it becomes 240x480.
    	// Images smaller than the limits are scaled up too: 100x100 becomes 320x320. The int casts
    	// truncate.
    	float bitmapRatio = (float)width / (float) height;
    	
    	// wider than the limits' ratio: the width is the limit, else the height
    	if (bitmapRatio > (float) maxPossibleWidth / maxPossibleHeight) 
    	{
			width = maxPossibleWidth;
			height = (int) (width / bitmapRatio);
		}else 
		{
			height = maxPossibleHeight;
			width = (int) (height * bitmapRatio);
		}
    	Log.i("size after",String.valueOf(width)+"*"+String.valueOf(height));
    	return Bitmap.createScaledBitmap(image, width, height, true);
    }

	@Override
	protected Void doInBackground(Bitmap... params) 
	{
		resizeBitmap(params[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);  
	}

}
