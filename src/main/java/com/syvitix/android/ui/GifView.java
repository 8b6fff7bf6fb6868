/*
 * Decodes the downloaded bytes into a Movie on a background thread and hands it to the UI thread
 * through post, so the movie and start fields are only written where measuring and drawing read
 * them. onMeasure sizes the view from the movie's own dimensions, scaled and capped by the parent.
 * onDraw picks the frame from elapsed uptime and asks for the next frame every time it draws.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays an animated GIF from the net in a loop, as wide as it may be up to the GIF's own size
 * (in dp). loadURL downloads it on a thread of its own; a turning arc shows meanwhile.
 */
public class GifView extends View {
	private Movie movie;
	/**
	 * Uptime of the first frame drawn; 0 means playback hasn't started, and it is reset with each
	 * new movie so playback begins at its first frame.
	 */
	private long start;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect=new RectF();

	public GifView(Context context){
		super(context);
		// Movie draws on a software canvas only
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Global.scale(3));
		paint.setColor(0xFF8FA2B8);
	}

	public void loadURL(final String url){
		new Thread(new Runnable(){
			public void run(){
				HttpURLConnection conn=null;
				try{
					conn=(HttpURLConnection)new URL(url).openConnection();
					byte[] buf=APIRequest.readAll(conn.getInputStream());
					final Movie m=Movie.decodeByteArray(buf, 0, buf.length);
					// requestLayout is needed because the measured size depends on the movie's
					// dimensions, not only its pixels.
					post(new Runnable(){
						public void run(){
							movie=m;
							start=0;
							requestLayout();
							invalidate();
						}
					});
				}catch(Exception x){
					// A failed download or decode leaves movie null, so the spinner keeps turning.
					Log.w("vk", x);
				}finally{
					if(conn!=null)
						conn.disconnect();
				}
			}
		}).start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// UNSPECIFIED puts no limit on the width.
		int max=MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		// A zero movie width would divide by zero below, so that case gets the 48-unit square
		// placeholder too.
		if(movie==null || movie.width()==0){
			setMeasuredDimension(Math.min(max, Global.scale(48)), Global.scale(48));
			return;
		}
		int w=Math.min(max, Global.scale(movie.width()));
		// Height keeps the aspect ratio: if Global.scale(200) gives 400 for a 200x100 GIF and the
		// parent allows 300, w is 300 and the height is 300*100/200=150.
		setMeasuredDimension(w, w*movie.height()/movie.width());
	}

	@Override
	protected void onDraw(Canvas c){
		long now=SystemClock.uptimeMillis();
		if(movie==null){
			int s=Global.scale(12);
			rect.set(getWidth()/2-s, getHeight()/2-s, getWidth()/2+s, getHeight()/2+s);
			// The start angle makes a full turn every 1080 ms (360*3), and the 270 degree sweep
			// leaves a quarter gap that shows the turning.
			c.drawArc(rect, (now/3)%360, 270, false, paint);
		}else{
			if(start==0)
				start=now;
			// A movie reporting no duration is looped as if it lasted a second, which keeps the
			// modulo from dividing by zero.
			int dur=movie.duration()>0 ? movie.duration() : 1000;
			movie.setTime((int)((now-start)%dur));
			c.save();
			// Stretches the movie from its own pixel size to the view's measured size.
			c.scale((float)getWidth()/movie.width(), (float)getHeight()/movie.height());
			movie.draw(c, 0, 0);
			c.restore();
		}
		// Both branches animate, so a redraw is requested on every frame.
		postInvalidateOnAnimation();
	}
}
