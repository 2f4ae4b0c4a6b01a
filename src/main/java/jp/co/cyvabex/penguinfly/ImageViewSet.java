package jp.co.cyvabex.penguinfly;

import android.graphics.Bitmap;

import cn.com.cyvabex.GifView;

import java.util.concurrent.ExecutionException;

public class ImageViewSet {

	private String url = null;
	
	public ImageViewSet(String url) {
		this.url = url;
	}
	
	/**
	 * Runs the download synchronously and returns the same view on success or null on failure or
	 * interruption.
	 */
	public GifView GifImageViewGet(GifView gifView) {
		
		HttpInputStream httpInputStream = new HttpInputStream(url, gifView);
	
		try {
			// get() blocks the calling thread, which is the UI thread when called from the
			// AdsViewHandler constructor.
			Bitmap resultBitmap =  httpInputStream.execute().get();
			if(resultBitmap == null){
				gifView = null;
			}
		
		} catch (InterruptedException e) {
			e.printStackTrace();
			gifView = null;
		} catch (ExecutionException e) {

			e.printStackTrace();
			gifView = null;
		}
		
		return gifView;
	}

}
