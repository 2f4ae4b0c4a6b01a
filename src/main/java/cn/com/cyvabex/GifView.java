package cn.com.cyvabex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * An ImageView that shows a GIF read from a stream; only its first frame is shown. The stream may
 * be read on any thread: the image is set on the UI thread.
 */
public class GifView extends ImageView {

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(InputStream input) {
		// BitmapFactory decodes only a GIF's first frame. Decoding stays on the caller's thread;
		// only the view update is posted to the main looper.
		final Bitmap frame = BitmapFactory.decodeStream(input);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setImageBitmap(frame);
			}
		});
	}
}
