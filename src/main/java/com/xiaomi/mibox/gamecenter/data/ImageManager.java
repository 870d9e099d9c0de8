/*
 * Holds one Volley request queue and ImageLoader for the process, with BitmapCache as the loader's
 * memory cache. displayImage shows the default drawable at once, then asks the loader for the
 * request's URL. A bitmap already in the memory cache is set right away; otherwise the listener
 * sets the view when the response arrives, or sets the default again on error.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.widget.ScreenShotImageViewEX;

public class ImageManager {
	private static ImageManager instance = null;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private Context context;
    private BitmapCache bitmapCache;
	
	private ImageManager(Context context) {
		this.context = context;
		requestQueue = Volley.newRequestQueue(context);
		bitmapCache = new BitmapCache(context);
		imageLoader = new ImageLoader(requestQueue, bitmapCache);
	}
	
	
	/**
	 * The context from the first call is kept; contexts passed later are ignored.
	 */
	public static ImageManager getInstance(Context context) {
		if (instance == null) {
			instance = new ImageManager(context);
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	public void displayImage(ImageView view, ImageRequest imageRequest, int defaultImage) {
		view.setImageDrawable(context.getResources().getDrawable(defaultImage));
		if (imageRequest != null) {
    		ImageLoader.ImageListener listener = ImageLoader.getImageListener(view, defaultImage, defaultImage);
    		Bitmap bitmap = imageLoader.get(imageRequest.getUrl(), listener).getBitmap();
    		if (bitmap != null) {
    			// ScreenShotImageViewEX views receive the bitmap through their own setBitmap; all
    			// other views get setImageBitmap.
    			if (view instanceof ScreenShotImageViewEX) {
    				((ScreenShotImageViewEX)view).setBitmap(bitmap);
    			} else {
    				view.setImageBitmap(bitmap);
    			}
    		}
    	}
	}
}
