package jp.co.cyvabex.penguinfly;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import cn.com.cyvabex.GifView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image URL twice: first to read the format from the first 6 bytes, then again to
 * decode it into the given GifView.
 */
public class HttpInputStream extends AsyncTask<Void, Void, Bitmap>{
	
	private String url = null;
	private InputStream input = null;
	private GifView gif = null;
	private Bitmap bitmap = null;
	private String format = "";
	private HttpURLConnection connection;
	
	public HttpInputStream(String url, GifView gif){
		this.url = url;
		this.gif = gif;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			// A null or empty URL yields a null bitmap, which onPostExecute treats as failure.
			if (url == null) {
                return null;
            }
            if (url.isEmpty()) {
                return null;
            }

            URL imageUrl = new URL(url);
            connection = (HttpURLConnection) imageUrl.openConnection();            
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
		}

        // 先頭6バイトから画像形式を判定する
        String  header = "";
        for(int c = 0; c < 6; ++c){
        	// read() returns -1 at end of stream, which casts to the char 0xFFFF, so short
        	// responses simply match neither format.
        	header += (char)read(input);
        }
        try {
        	input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        connection.disconnect();  
        // Dropped, so that a failed second connection leaves nothing to decode.
        input = null;
        
        if(header.contains("PNG")){
        	format = "PNG";
        }else if(header.startsWith("GIF")){
        	format = "GIF";
        }
        
        // A second connection is needed because the first stream was already consumed and closed.
        try {

			URL imageUrl = new URL(url);
			connection = (HttpURLConnection) imageUrl.openConnection();            
			connection.setDoInput(true);
			connection.connect();
            input = connection.getInputStream();
	            
        } catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
		}finally {
			// Runs in finally, but the catches above have already returned; a failed connection
			// (input still null) or any format other than PNG or GIF leaves bitmap null.
			if(input != null && format.equals("PNG")){
	            bitmap = BitmapFactory.decodeStream(input);
            }else if(input != null && format.equals("GIF")){
            	gif.setGifImage(input);
            	// A GIF is rendered by the GifView itself; this 60x60 bitmap only serves as a
            	// non-null success marker.
            	bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            }
        }  	
		return bitmap;
	}
	 
	 @Override
	 protected void onPostExecute(Bitmap result) {
		 if(connection != null) {
			 connection.disconnect();
		 }
		 // Only PNGs need setting here on the UI thread; GIFs were already handed over in the
		 // background. A failed download or an unknown format falls back to kyuukei_blue.
		 if(result == null){
			 gif.setImageResource(R.drawable.kyuukei_blue);
		 }else if(format.equals("PNG")){
       		gif.setImageBitmap(result);
		 } 
	 }
	 
	 /**
		 * InputStreamからきたデータを読み込む
		 * @param in	InputStream
		 * @return		1バイト数値
		 */
		private int read(InputStream in) {
			int res = 0;
			try {
				res = in.read();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
	}
}
