package jp.co.cyvabex.penguinfly;

import cn.com.cyvabex.GifView;

public class ImageViewSet {

	private String url = null;
	
	public ImageViewSet(String url) {
		this.url = url;
	}
	
	/**
	 * Starts the download in the background and returns the same view at once; when it is done the
	 * task sets the image, or kyuukei_blue when the download or format check failed.
	 */
	public GifView GifImageViewGet(GifView gifView) {
		
		HttpInputStream httpInputStream = new HttpInputStream(url, gifView);
		// Not waited for: the caller is the UI thread, which must not block on the network.
		httpInputStream.execute();
		
		return gifView;
	}

}
