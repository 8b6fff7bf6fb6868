/*
 * An ImageView that fits a bitmap to the view, pans it with one finger, pinch-zooms it with two,
 * and pages sideways to neighbouring images by shifting the whole drawing horizontally. Zoom and
 * pan live in the image Matrix: viewResize builds the fitted matrix and sets minScale and
 * maxScale, touch handling moves or scales it, and setImageMatrixAnimated tweens to a clamped
 * target. The page offset vtx is kept apart from the matrix, applied in onDraw together with
 * translationY, and reported to the scroll listener. A swipe past a third of the width or above a
 * speed threshold slides the page away, and postNext or postPrev then clears the image and calls
 * the nav listener. Taps are delayed by a timer so that a second tap within the double-tap timeout
 * toggles zoom instead of clicking, and tapping drawn tags selects them.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ZoomableImageView extends ImageView {
	/**
	 * pcx/pcy and sdist hold the pinch midpoint and finger distance at pinch start; cx/cy hold the
	 * down position and sdx/sdy the last position used for drag deltas; vtx is the horizontal page
	 * offset, dvtx the distance of the pending slide and svtx the offset when that slide began.
	 */
	private float pcx, pcy, sdist=0f, minScale=0f, maxScale=2f, tx=0, ty=0, cx, cy, sdx, sdy, vtx, dvtx, svtx;
	private long startTime;
	/**
	 * isClick stays true from ACTION_DOWN until the finger moves past touchslop or a second
	 * pointer lands.
	 */
	private boolean is16=false, isClick=false, isList=false, canGoBack=true;
	private Matrix matrix;
	private Bitmap bitmap, nextImage, prevImage;
	private View.OnClickListener clickListener=null;
	private int w, h, touchslop;
	private Timer doubleTapTimer=null, clickTimer=null;
	private boolean doubleTapStarted=false;
	/**
	 * True during the 200 ms window of setImageMatrixAnimated; animateTranslate then jumps the
	 * offset instead of starting a slide, so the two animations never run at once.
	 */
	private boolean matrixAnimating=false;
	/**
	 * Never null: setImageBitmap and setTags replace it with an empty array rather than null.
	 */
	private PhotoTag[] tags=new PhotoTag[]{};
	/**
	 * -1 means no tag is selected.
	 */
	private int currentTagID=-1;
	private RectF selectedTagRect=null;
	private OnScrollListener scrollListener;
	private OnNavListener navListener;
	private boolean tagsVisible=false;
	private boolean enableOverscroll=true;
	
	/**
	 * Set by onTouchEvent when a vertical pan of an image taller than the view reaches the bottom
	 * limit.
	 */
	public boolean shouldInterceptNextTouchEvent=false;
	public boolean lockVerticalMovement=false;

	public ZoomableImageView(Context context) {
		super(context);
		init();
	}
	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		is16=Integer.parseInt(Build.VERSION.SDK)<5;
		ViewConfiguration conf=ViewConfiguration.get(getContext());
		// Movement within this many pixels of the down point still counts as a tap.
		touchslop=conf.getScaledTouchSlop();
	}
	
	@Override
	public void setImageBitmap(Bitmap bmp) {
		super.setImageBitmap(bmp);
		// A new image drops the previous tags and their selection.
		tags=new PhotoTag[]{};
		currentTagID=-1;
		// A null bitmap only drops the reference; the matrix and page offset stay as they were.
		if(bmp==null)
			bitmap=null;
		else{
			dvtx=0;
			vtx=0;
			// Stops a running slide or matrix tween so it cannot overwrite the new fitted matrix.
			clearAnimation();
			bitmap=bmp;
			matrix = new Matrix();
			matrix.reset();
			w=bmp.getWidth();
			h=bmp.getHeight();
			// Before layout the view size is 0, so the window's visible frame is used; this cast
			// needs the context to be an Activity or it throws ClassCastException.
			if(getWidth()==0 || getHeight()==0){
				// Not laid out yet: fit to the visible window area
				Rect vr=new Rect();
				((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(vr);
				viewResize(vr.width(), vr.height());
			}else{
				viewResize(getWidth(), getHeight());
			}
			setImageMatrix(matrix);
			invalidate();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Events are refused until the first non-null bitmap creates a matrix.
		if (matrix == null) {
			return false;
		}
		if(getPtrCount(event)==1){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				cx=sdx=event.getX();
				cy=sdy=event.getY();
				isClick=true;
				startTime=System.currentTimeMillis();
				clearAnimation();
				// A down during a pending double tap cancels the first tap's click timer but
				// leaves doubleTapStarted set, so the coming ACTION_UP is handled as the second
				// tap.
				if(doubleTapStarted){
					if(clickTimer!=null){
						clickTimer.cancel();
						clickTimer=null;
					}
					if(doubleTapTimer!=null){
						doubleTapTimer.cancel();
						doubleTapTimer=null;
					}
				}
			}
			if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
				sdx=event.getX();
				sdy=event.getY();
				// A tap counts only if it is not a cancel, never left the slop, has a listener,
				// and was not consumed by findAndSelectTag.
				if(event.getAction()!=MotionEvent.ACTION_CANCEL && isClick && clickListener!=null && !findAndSelectTag(event.getX(), event.getY())){
					if(clickTimer!=null){
						clickTimer.cancel();
						clickTimer=null;
					}
					// The local ct lets the task cancel its own timer even if clickTimer has since
					// been replaced.
					final Timer ct=new Timer();
					clickTimer=ct;
					clickTimer.schedule(new TimerTask(){
						public void run(){
							ct.cancel();
							clickTimer=null;
							// TimerTask runs on a timer thread, so the click is posted to the
							// view's UI thread.
							post(new Runnable(){
								public void run(){
									clickListener.onClick(ZoomableImageView.this);
								}
							});
						}
					}, ViewConfiguration.getDoubleTapTimeout());
					// On a second tap the click timer scheduled just above is cancelled at once,
					// so only the zoom toggle happens.
					if(doubleTapStarted){
						if(clickTimer!=null){
							clickTimer.cancel();
							clickTimer=null;
						}
						if(doubleTapTimer!=null){
							doubleTapTimer.cancel();
							doubleTapTimer=null;
						}
						doubleTapStarted=false;
						onDoubleTap();
					}else{
						// First tap: arms the double-tap window, which DoubleTapTimerTask closes
						// after the timeout.
						doubleTapStarted=true;
						doubleTapTimer=new Timer();
						doubleTapTimer.schedule(new DoubleTapTimerTask(), ViewConfiguration.getDoubleTapTimeout());
					}
				}
				if(isList && bitmap!=null){
					// Despite the name this is seconds, so v is pixels per second; e.g. 300 px in
					// 0.2 s gives 1500, above 650*density when density is 2 (1300).
					float msDuration=(System.currentTimeMillis()-startTime)/1000f;
					float v=Math.abs(cx-event.getX())/msDuration;
					// Example: width 1080 and vtx 400 is at least 360, so the previous image is
					// chosen and dvtx = 680 slides the remaining distance.
					if(canGoBack && vtx>0 && (vtx>=getWidth()/3 || v>650*Global.displayDensity)){
						dvtx=getWidth()-vtx;
						// Slides of a pixel or less are skipped.
						if(dvtx!=0 && Math.abs(dvtx)>1) {
							animateTranslate(150, false);
						}
						postPrev();
					}else if(vtx<0 && (-vtx>=getWidth()/3 || v>650*Global.displayDensity)){
						dvtx=-(getWidth()+vtx);
						if(dvtx!=0 && Math.abs(dvtx)>1) {
							animateTranslate(200, false);
						}
						postNext();
					}else{
						// Below both thresholds the page snaps back to offset 0.
						dvtx=-vtx;
						if(dvtx!=0 && Math.abs(dvtx)>1) {
							animateTranslate(150, true);
						}
					}
				}else{
					// Outside list mode any leftover offset always snaps back.
					dvtx=-vtx;
					if(dvtx!=0 && Math.abs(dvtx)>1) {
						animateTranslate(150, true);
					}
				}
			}
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				if(isClick && (Math.abs(event.getX()-cx)>touchslop || Math.abs(event.getY()-cy)>touchslop)){
					isClick=false;
				}
				float ddx=event.getX()-sdx;
				float ddy=event.getY()-sdy;
				float[] mv=new float[9];
				matrix.getValues(mv);
				// Both sizes use MSCALE_X because the matrix only ever has a uniform scale.
				int bsw=(int)(w*mv[Matrix.MSCALE_X]);
				int bsh=(int)(h*mv[Matrix.MSCALE_X]);
				int vh=getHeight(), vw=getWidth();
				// maxX lets a narrower image sit at its centred offset, while minX aligns the
				// right edge with the view; e.g. vw 1080 and bsw 2000 give maxX 0 and minX -920.
				int maxX=Math.max(vw/2-bsw/2, 0);
				int maxY=Math.max(vh/2-bsh/2, 0);
				int minX=-(bsw-vw);
				int minY=-(bsh-vh);
				((ViewGroup)getParent()).requestDisallowInterceptTouchEvent(!(mv[Matrix.MTRANS_X]+ddx>maxX) && !(mv[Matrix.MTRANS_X]+ddx<minX));
				// At fit scale a drag never pans the matrix; it only moves the page offset, and
				// only if overscroll is enabled.
				if(mv[Matrix.MSCALE_X]==minScale){
					if(enableOverscroll)
						translateView(ddx);
					sdx=event.getX();
					sdy=event.getY();
					return true;
				}else{
					
					// Clamps the deltas so the translation stays within [minX, maxX] and [minY,
					// maxY].
					if(mv[Matrix.MTRANS_X]+ddx>maxX){
						ddx=-mv[Matrix.MTRANS_X]+maxX;
					}
					if(mv[Matrix.MTRANS_Y]+ddy>maxY){
						ddy=-mv[Matrix.MTRANS_Y]+maxY;
					}
					if(mv[Matrix.MTRANS_X]+ddx<minX){
						ddx=-mv[Matrix.MTRANS_X]+minX;
					}
					if(mv[Matrix.MTRANS_Y]+ddy<minY){
						ddy=-mv[Matrix.MTRANS_Y]+minY;
						// Reaching the bottom of a taller image hands further vertical gestures to
						// the parent.
						if(bsh>getHeight()){
							shouldInterceptNextTouchEvent=true;
							((ViewGroup)getParent()).requestDisallowInterceptTouchEvent(false);
						}
					}
				}
				if(lockVerticalMovement)
					ddy=0;
				// A drag in the direction of the current offset, or with no offset, pans the
				// matrix and resets vtx to 0; a drag against the offset moves vtx toward zero
				// using the raw delta and pans only vertically.
				if((ddx>0 && vtx>0) || (ddx<0 && vtx<0) || vtx==0 && ddx!=0){
					// An axis that fits inside the view never pans.
					if(vw>bsw)
						ddx=0;
					if(vh>bsh)
						ddy=0;
					matrix.postTranslate(ddx, ddy);
					setImageMatrix(matrix);
					vtx=0;
					if(scrollListener!=null)
						scrollListener.onPositionChanged(vtx);
				}else{
					float dx=event.getX()-sdx;
					if(enableOverscroll)
						translateView(dx);
					if(vh>bsh)
						ddy=0;
					matrix.postTranslate(0, ddy);
					setImageMatrix(matrix);
				}
				sdx=event.getX();
				sdy=event.getY();
			}
		}
		if(getPtrCount(event)==2){
			if(isClick){
				isClick=false;
			}
			// Start distance and midpoint are the reference for every later pinch move.
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN){
				float x1=getPtrX(event, 0);
				float y1=getPtrY(event, 0);
				float x2=getPtrX(event, 1);
				float y2=getPtrY(event, 1);
				sdist=(float)Math.hypot(x2-x1, y2-y1);
				pcx=(x1+x2)/2f;
				pcy=(y1+y2)/2f;
				((ViewGroup)getParent()).requestDisallowInterceptTouchEvent(true);
			}
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				// Works on a copy, so the field matrix keeps the pre-pinch state and scale is the
				// total ratio since pinch start; e.g. sdist 200 and dist 300 give 1.5.
				Matrix m=new Matrix();
				m.set(matrix);
				float x1=getPtrX(event, 0);
				float y1=getPtrY(event, 0);
				float x2=getPtrX(event, 1);
				float y2=getPtrY(event, 1);
				float dist=(float)Math.hypot(x2-x1, y2-y1);
				float scale=dist/sdist;
				float[] mv=new float[9];
				m.getValues(mv);
				// Predicted scaled size, taken before postScale is applied to m.
				int bsw=(int)(w*mv[Matrix.MSCALE_X]*scale);
				int bsh=(int)(h*mv[Matrix.MSCALE_X]*scale);
				m.postScale(scale, scale, pcx, pcy);
				// While shrinking, the long axis is held against both view edges so no gap opens
				// during the pinch.
				if(scale<1){
					float iratio=(float)w/(float)h;
					float sratio=(float)getWidth()/(float)getHeight();
					m.getValues(mv);
					if(mv[Matrix.MTRANS_X]>0 && iratio>sratio)
						m.postTranslate(-mv[Matrix.MTRANS_X], 0);
					if(mv[Matrix.MTRANS_X]+bsw<getWidth() && iratio>sratio)
						m.postTranslate(getWidth()-(mv[Matrix.MTRANS_X]+bsw), 0);
					if(mv[Matrix.MTRANS_Y]>0 && iratio<=sratio)
						m.postTranslate(0, -mv[Matrix.MTRANS_Y]);
					if(mv[Matrix.MTRANS_Y]+bsh<getHeight() && iratio<=sratio)
						m.postTranslate(0, getHeight()-(mv[Matrix.MTRANS_Y]+bsh));
				}
				setImageMatrix(m);
			}
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP){
				float[] mv=new float[9];
				// Takes the pinch result from the displayed matrix and clamps its scale to
				// [minScale, maxScale]; e.g. 0.3 with minScale 0.5 posts a scale of 1.667.
				matrix.set(getImageMatrix());
				matrix.getValues(mv);
				if(mv[0]<minScale){
					matrix.postScale(minScale/mv[0], minScale/mv[0]);
				}
				if(mv[0]>maxScale){
					matrix.postScale(maxScale/mv[0], maxScale/mv[0]);
				}
				matrix.getValues(mv);
				
				
				float scale=mv[0];
				float scaledWidth=w*scale, scaledHeight=h*scale;
				// An axis that fits is centred; a larger axis is shifted so neither edge leaves a
				// gap.
				if(scaledWidth<=getWidth()){
					matrix.postTranslate(-mv[Matrix.MTRANS_X], 0);
					matrix.postTranslate(getWidth()/2-(float)scaledWidth/2f, 0);
				}
				if(scaledHeight<=getHeight()){
					matrix.postTranslate(0, -mv[Matrix.MTRANS_Y]);
					matrix.postTranslate(0, getHeight()/2-(float)scaledHeight/2f);
				}
				if(scaledWidth>getWidth()){
					if(mv[Matrix.MTRANS_X]<getWidth()-scaledWidth){
						matrix.postTranslate(-mv[Matrix.MTRANS_X], 0);
						matrix.postTranslate(getWidth()-scaledWidth, 0);
					}
					if(mv[Matrix.MTRANS_X]>0){
						matrix.postTranslate(-mv[Matrix.MTRANS_X], 0);
					}
				}
				if(scaledHeight>getHeight()){
					if(mv[Matrix.MTRANS_Y]<getHeight()-scaledHeight){
						matrix.postTranslate(0, -mv[Matrix.MTRANS_Y]);
						matrix.postTranslate(0, getHeight()-scaledHeight);
					}
					if(mv[Matrix.MTRANS_Y]>0){
						matrix.postTranslate(0, -mv[Matrix.MTRANS_Y]);
					}
				}
				// Tweens from the displayed pinch matrix to this clamped target.
				setImageMatrixAnimated(matrix);
				
				
				
				// Continue panning from the pointer that stays down
				int idx = event.getAction()>>8;
				// The lifted pointer's index comes from the high bits of the action; only indices
				// 0 and 1 are considered.
				sdx=getPtrX(event, idx==1 ? 0 : 1);
				sdy=getPtrY(event, idx==1 ? 0 : 1);
			}
		}
		return true;
	}
	
	/**
	 * Fits the bitmap into width x height and sets the zoom limits; e.g. 2000x1000 in 1080x1920
	 * gives scale 0.54, ty = (1920-540)/2 = 690, and maxScale 1.92, raised to 2.
	 */
	private void viewResize(int width, int height) {
		vtx=0;
		if(scrollListener!=null)
			scrollListener.onPositionChanged(vtx);
		float iratio=(float)w/(float)h;
		float sratio=(float)width/(float)height;
		if(iratio>sratio){
			float scaleY = (float) width/ (float) w;
			minScale=scaleY;
			ty=(height-h*scaleY)/2f;
			tx=0;
			// setTranslate divides by the scale because postScale multiplies the translation back,
			// leaving exactly (tx, ty).
			matrix.setTranslate(tx/scaleY, ty/scaleY);
			matrix.postScale(scaleY, scaleY);
			maxScale=(float)height/(float)h;
		}else{
			float scaleX = (float) height/ (float) h;
			minScale=scaleX;
			tx=(width-w*scaleX)/2f;
			ty=0;
			matrix.setTranslate(tx/scaleX, ty/scaleX);
			matrix.postScale(scaleX, scaleX);
			maxScale=(float)width/(float)w;
		}
		if(maxScale<2f) maxScale=2f;
		// Small images are capped at 2x and centred: 100x100 in 1080x1920 gives tx 220 and ty 430,
		// which postScale(2) doubles to 440 and 860.
		if(minScale>2f){
			minScale=2f;
			tx=(float)(width-w*2)/4f;
			ty=(float)(height-h*2)/4f;
			matrix.setTranslate(tx, ty);
			matrix.postScale(minScale, minScale);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int width,
			int height) {
		// The last two arguments are right and bottom coordinates, so subtracting gives the size;
		// a change of bounds refits and drops any zoom or pan.
		if(changed && bitmap!=null){
			matrix = new Matrix();
			matrix.reset();
			viewResize(width-left, height-top);
			setImageMatrix(matrix);
		}
	}
	public void navigateNext(){
		// Slides a full width left with deceleration, then postNext swaps images.
		dvtx=-getWidth();
		animateTranslate(250, true);
		postNext();
	}
	public void navigatePrev(){
		dvtx=getWidth();
		animateTranslate(250, true);
		postPrev();
	}
	public void zoomIn(){
		// Sets an absolute scale; the wider-than-screen case centres horizontally with the top at
		// 0, the other centres vertically with the left at 0.
		matrix.setScale(maxScale, maxScale);
		if(maxScale==1){
			matrix.postTranslate(getWidth()/2-w/2, getHeight()/2-h/2);
		}else{
			float iratio=(float)w/(float)h;
			float sratio=(float)getWidth()/(float)getHeight();
			if(iratio>sratio){
				matrix.postTranslate(getWidth()/2-(w*maxScale)/2f, 0);
			}else{
				matrix.postTranslate(0, getHeight()/2-(h*maxScale)/2f);
			}
		}
		setImageMatrixAnimated(matrix);
		vtx=0;
		if(scrollListener!=null)
			scrollListener.onPositionChanged(vtx);
	}
	public void zoomOut(){
		float[] mv=new float[9];
		if(matrix!=null){
			matrix.getValues(mv);
			// Resets to fit scale, centred on both axes; w/2 and h/2 are integer divisions.
			matrix.setScale(minScale, minScale);
			matrix.postTranslate(getWidth()/2-(w/2)*minScale, getHeight()/2-(h/2)*minScale);
			setImageMatrixAnimated(matrix);
		}
	}
	// Multi-touch accessors are looked up reflectively; fall back to a single pointer
	private int getPtrCount(MotionEvent ev){
		try{
			Method m = ev.getClass().getMethod("getPointerCount");
			return (Integer)m.invoke(ev);
		}catch(Exception x){}
		return 1;
	}
	private float getPtrX(MotionEvent ev, int i){
		try{
			Method m = ev.getClass().getMethod("getX", new Class[]{int.class});
			return (Float)m.invoke(ev, i);
		}catch(Exception x){}
		return 0;
	}
	private float getPtrY(MotionEvent ev, int i){
		try{
			Method m = ev.getClass().getMethod("getY", new Class[]{int.class});
			return (Float)m.invoke(ev, i);
		}catch(Exception x){}
		return 0;
	}

	public void setOnClickListener(View.OnClickListener l){
		clickListener=l;
	}
	
	public void setIsList(boolean lst){
		isList=lst;
	}
	
	public void setCanGoBack(boolean cg){
		canGoBack=cg;
	}
	
	private void onDoubleTap(){
		float[] mv=new float[9];
		matrix.getValues(mv);
		float scaleX = mv[Matrix.MSCALE_X];
		// Toggles: exactly at maxScale returns to fit, any other scale zooms in.
		if(scaleX==maxScale){
			zoomOut();
		}else{
			zoomIn();
		}
	}
	
	protected void onDraw(Canvas c){
		// Everything drawn below shifts by the page offset and vertical offset; the last line
		// undoes it.
		c.translate(vtx, translationY);
		super.onDraw(c);
		if(tags.length>0 && tagsVisible){
			Matrix m=getImageMatrix();
			Paint p=new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(0);
			Paint tp=new Paint();
			tp.setColor(0xffffffff);
			tp.setTextSize(15*Global.displayDensity);
			tp.setAntiAlias(true);
			tp.setShadowLayer(2f, 0, 1, 0xff000000);
			// Show all labels only if none of them overlap
			boolean needShowBalloons=true;
			Vector<RectF> balloonRects=new Vector<RectF>();
			for(PhotoTag t:tags){
				// Tag coordinates are percentages of the bitmap size, mapped through the image
				// matrix into view space; e.g. x1 = 25 on an 800 px bitmap is 200 px.
				float x1 = ((float)t.x1/100f)*w;
				float y1 = ((float)t.y1/100f)*h;
				float x2 = ((float)t.x2/100f)*w;
				float y2 = ((float)t.y2/100f)*h;
				RectF rec = new RectF(x1, y1, x2, y2);
				m.mapRect(rec);
				
				float[] mv=new float[9];
				m.getValues(mv);
				float strW=tp.measureText(t.userName);
				float strH=-tp.ascent();
				Paint bp=new Paint();
				bp.setColor(0x90000000);
				bp.setAntiAlias(true);
				float baloonX=rec.centerX()-strW/2f;
				
				// Keeps the label inside the image's displayed horizontal extent.
				if(baloonX+strW-mv[Matrix.MTRANS_X] > w*mv[Matrix.MSCALE_X])
					baloonX=(w*mv[Matrix.MSCALE_X])-strW+mv[Matrix.MTRANS_X];
				if(baloonX<mv[Matrix.MTRANS_X]) baloonX=mv[Matrix.MTRANS_X];
				
				// Label box: 10 dp horizontal padding, starting 2 dp below the tag box.
				RectF rect=new RectF(baloonX-10*Global.displayDensity, rec.bottom+2*Global.displayDensity, baloonX+strW+10*Global.displayDensity, rec.bottom+2*Global.displayDensity+strH+10*Global.displayDensity);
				for(RectF r:balloonRects){
					if(RectF.intersects(rect, r)){
						needShowBalloons=false;
						break;
					}
				}
				// The first overlap stops the pass; needShowBalloons stays false.
				if(!needShowBalloons) break;
				balloonRects.add(rect);
			}
			for(PhotoTag t:tags){
				float x1 = ((float)t.x1/100f)*w;
				float y1 = ((float)t.y1/100f)*h;
				float x2 = ((float)t.x2/100f)*w;
				float y2 = ((float)t.y2/100f)*h;
				RectF rec = new RectF(x1, y1, x2, y2);
				m.mapRect(rec);
				Rect rc=new Rect((int)rec.left, (int)rec.top, (int)rec.right, (int)rec.bottom);
				// The selected tag is more opaque; a white inner outline and a dark one a pixel
				// further out keep the box visible on any background.
				p.setColor(currentTagID==t.id ? 0xa0ffffff : 0x50ffffff);
				drawRect(c, rc, p);
				p.setColor(currentTagID==t.id ? 0xa0000000 : 0x50000000);
				rc.top--;
				rc.left--;
				rc.bottom++;
				rc.right++;
				drawRect(c, rc, p);
				
				float[] mv=new float[9];
				m.getValues(mv);
				float strW=tp.measureText(t.userName);
				float strH=-tp.ascent();
				Paint bp=new Paint();
				bp.setColor(0x90000000);
				bp.setAntiAlias(true);
				float baloonX=rec.centerX()-strW/2f;
				
				if(baloonX+strW-mv[Matrix.MTRANS_X] > w*mv[Matrix.MSCALE_X])
					baloonX=(w*mv[Matrix.MSCALE_X])-strW+mv[Matrix.MTRANS_X];
				if(baloonX<mv[Matrix.MTRANS_X]) baloonX=mv[Matrix.MTRANS_X];
				
				RectF rect=new RectF(baloonX-10*Global.displayDensity, rec.bottom+2*Global.displayDensity, baloonX+strW+10*Global.displayDensity, rec.bottom+2*Global.displayDensity+strH+10*Global.displayDensity);
				// When labels overlap, only the selected tag's label is drawn.
				if(needShowBalloons || t.id==currentTagID){
					c.drawRoundRect(rect, rect.height()/2, rect.height()/2, bp);
					c.drawText(t.userName, baloonX, rec.bottom+19*Global.displayDensity, tp);
					// Holds the selected tag's label; findAndSelectTag hit-tests taps
					// against it.
					if(t.id==currentTagID)
						selectedTagRect=rect;
				}
			}
		}
		
		// While the page is dragged left, the next image is drawn one view width to the right,
		// fitted like viewResize including the 2x cap.
		if(nextImage!=null && vtx<0){
			Bitmap bmp=nextImage;
			float scale, dx, dy;
			float iratio=(float)bmp.getWidth()/(float)bmp.getHeight();
			float sratio=(float)c.getWidth()/(float)c.getHeight();
			if(iratio>sratio){
				scale=(float)c.getWidth()/(float)bmp.getWidth();
				dy=(c.getHeight()-bmp.getHeight()*scale)/2f;
				dx=0;
			}else{
				scale=(float)c.getHeight()/(float)bmp.getHeight();
				dx=(c.getWidth()-bmp.getWidth()*scale)/2f;
				dy=0;
			}
			if(scale>2){
				scale=2;
				dx=(float)(getWidth()-bmp.getWidth()*2)/2f;
				dy=(float)(getHeight()-bmp.getHeight()*2)/2f;
			}
			Paint p=new Paint();
			p.setAntiAlias(true);
			c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(getWidth()+dx, dy, getWidth()+dx+bmp.getWidth()*scale, bmp.getHeight()*scale+dy), p);
		}
		// Mirror case: the previous image sits one view width to the left while the offset is
		// positive.
		if(prevImage!=null && vtx>0){
			Bitmap bmp=prevImage;
			float scale, dx, dy;
			float iratio=(float)bmp.getWidth()/(float)bmp.getHeight();
			float sratio=(float)c.getWidth()/(float)c.getHeight();
			if(iratio>sratio){
				scale=(float)c.getWidth()/(float)bmp.getWidth();
				dy=(c.getHeight()-bmp.getHeight()*scale)/2f;
				dx=0;
			}else{
				scale=(float)c.getHeight()/(float)bmp.getHeight();
				dx=(c.getWidth()-bmp.getWidth()*scale)/2f;
				dy=0;
			}
			if(scale>2){
				scale=2;
				dx=(float)(getWidth()-bmp.getWidth()*2)/2f;
				dy=(float)(getHeight()-bmp.getHeight()*2)/2f;
			}
			Paint p=new Paint();
			p.setAntiAlias(true);
			c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(-getWidth()+dx, dy, -getWidth()+dx+bmp.getWidth()*scale, bmp.getHeight()*scale+dy), p);
		}
		c.translate(-vtx, -translationY);
	}
	private void drawRect(Canvas c, Rect r, Paint p){
		// Draws the outline as four hairlines with the stroke width of 0 set in onDraw.
		c.drawLine(r.left, r.top, r.left, r.bottom, p);
		c.drawLine(r.left-1, r.top, r.right, r.top, p);
		c.drawLine(r.right, r.top, r.right, r.bottom-1, p);
		c.drawLine(r.left, r.bottom, r.right, r.bottom, p);
	}
	
	private void translateView(float dt){
		// Adds a drag delta to the page offset; zero deltas skip the listener and redraw.
		if(dt==0) return;
		vtx+=dt;
		if(scrollListener!=null)
			scrollListener.onPositionChanged(vtx);
		invalidate();
	}
	
	public boolean canScrollDown(){
		if(bitmap==null) return true;
		float[] m=new float[9];
		getImageMatrix().getValues(m);
		float xx=m[Matrix.MTRANS_Y]+((float)bitmap.getHeight())*m[Matrix.MSCALE_X];
		// Returns true when the image bottom is at or above the view bottom, within 1 px, and also
		// when there is no bitmap.
		return xx==0 || xx<=getHeight()+1;
	}
	
	public boolean canScrollLeft(){
		if(bitmap==null) return true;
		float[] m=new float[9];
		getImageMatrix().getValues(m);
		// Returns true when the image's left edge is at or right of the view's left edge.
		return m[Matrix.MTRANS_X]>=0;
	}
	
	public boolean canScrollRight(){
		if(bitmap==null) return true;
		float[] m=new float[9];
		getImageMatrix().getValues(m);
		float xx=m[Matrix.MTRANS_X]+((float)bitmap.getWidth())*m[Matrix.MSCALE_X];
		// Returns true when the image's right edge is at or left of the view's right edge, within
		// 1 px.
		return xx<=getWidth()+1;
	}
	
	public void animateTranslate(int duration, boolean isOvershoot){
		// dvtx must be set before calling; during a matrix tween the offset jumps by dvtx at once.
		if(matrixAnimating){
			vtx+=dvtx;
			if(scrollListener!=null){
				scrollListener.onPositionChanged(vtx);
			}
			return;
		}
		svtx=vtx;
		MethodAnimation a=new MethodAnimation(this, "setTX", null);
		a.setDuration(duration);
		a.setInterpolator(isOvershoot ? new DecelerateInterpolator() : new LinearInterpolator());
		startAnimation(a);
	}
	public void setTX(float v){
		// Sets the offset to the start value plus a fraction v of the slide; e.g. svtx 400, dvtx
		// 680 and v 0.5 give 740.
		vtx=svtx+dvtx*(float)v;
		if(scrollListener!=null)
			scrollListener.onPositionChanged(vtx);
		invalidate();
	}
	public void setTags(PhotoTag[] t){
		// Null clears the tags instead of being stored.
		if(t!=null)
			tags=t;
		else
			tags=new PhotoTag[]{};
		invalidate();
	}
	
	private void postNext(){
		// The current bitmap becomes the previous image; after 220 ms the offset resets, the image
		// clears and the nav listener is told.
		prevImage=bitmap;
		postDelayed(new Runnable(){
			public void run(){
				vtx=0;
				if(scrollListener!=null)
					scrollListener.onPositionChanged(vtx);
				nextImage=null;
				setImageBitmap(null);
				if(navListener!=null) navListener.onNavNext();
			}
		}, 220);
	}
	
	private void postPrev(){
		// Mirror of postNext with a 170 ms delay: the current bitmap becomes the next image.
		nextImage=bitmap;
		postDelayed(new Runnable(){
			public void run(){
				vtx=0;
				if(scrollListener!=null)
					scrollListener.onPositionChanged(vtx);
				prevImage=null;
				setImageBitmap(null);
				if(navListener!=null) navListener.onNavPrev();
			}
		}, 170);
	}
	
	public void setNavListener(OnNavListener nl){
		navListener=nl;
	}
	
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	public Bitmap getPrevImage(){
		return prevImage;
	}
	
	public Bitmap getNextImage(){
		return nextImage;
	}
	
	private void setImageMatrixAnimated(final Matrix m){
		// Posted so the tween starts after the current event finishes; the flag is cleared after
		// 200 ms, matching the duration.
		post(new Runnable(){
			public void run(){
				matrixAnimating=true;
				MatrixAnimation a=new MatrixAnimation(getImageMatrix(), m);
				a.setDuration(200);
				a.setInterpolator(new DecelerateInterpolator(2));
				startAnimation(a);
			}
		});
		postDelayed(new Runnable(){
			public void run(){
				matrixAnimating=false;
			}
		}, 200);
	}
	
	/**
	 * Interpolates all nine matrix values linearly and sets the image matrix each frame; t.clear
	 * keeps the Transformation itself from moving the view.
	 */
	private class MatrixAnimation extends Animation{
		float[] from=new float[9];
		float[] diff=new float[9];
		
		public MatrixAnimation(Matrix startMatrix, Matrix endMatrix){
			startMatrix.getValues(from);
			endMatrix.getValues(diff);
			for(int i=0;i<9;i++){
				diff[i]=diff[i]-from[i];
			}
		}
		
		@Override
		public void applyTransformation(float interpolatedTime,
				Transformation t) {
			t.clear();
			float[] v=new float[9];
			for(int i=0;i<9;i++){
				v[i]=from[i]+diff[i]*interpolatedTime;
			}
			Matrix m=new Matrix();
			m.setValues(v);
			setImageMatrix(m);
		}
	}
	
	private class DoubleTapTimerTask extends TimerTask{
		/**
		 * Captured when the task is built, which is after doubleTapTimer is assigned, so the task
		 * cancels the timer that scheduled it.
		 */
		private final Timer ownTimer=doubleTapTimer;
		public void run(){
			ownTimer.cancel();
			doubleTapStarted=false;
		}
	}
	
	/**
	 * Returns true when the tap was used: a tag box selects that tag, or the selected label opens
	 * a screen; any other tap clears the selection and returns false.
	 */
	private boolean findAndSelectTag(float x, float y){
		if(!tagsVisible) return false;
		if(tags.length>0){
			Matrix m=getImageMatrix();
			for(PhotoTag t:tags){
				float x1 = ((float)t.x1/100f)*w;
				float y1 = ((float)t.y1/100f)*h;
				float x2 = ((float)t.x2/100f)*w;
				float y2 = ((float)t.y2/100f)*h;
				RectF rec = new RectF(x1, y1, x2, y2);
				m.mapRect(rec);
				if(rec.contains(x, y)){
					currentTagID=t.id;
					invalidate();
					// A tap on a tag is not paired with an earlier tap into a double tap.
					doubleTapStarted=false;
					return true;
				}
			}
		}
		// Tap on the selected tag's label opens that user's wall
		if(currentTagID!=-1 && selectedTagRect!=null && selectedTagRect.contains(x, y)){
			for(PhotoTag t:tags){
				if(t.id==currentTagID){
					// Only tags with a positive userID open a screen; the tap is used either way.
					if(t.userID>0){
						Intent intent=new Intent(getContext(), WallActivity.class);
						intent.putExtra("wall_id", t.userID);
						getContext().startActivity(intent);
					}
					break;
				}
			}
			return true;
		}
		currentTagID=-1;
		invalidate();
		return false;
	}
	
	public void setNextImage(Bitmap bmp){
		nextImage=bmp;
	}
	public void setPrevImage(Bitmap bmp){
		prevImage=bmp;
	}
	
	public void setTagsVisible(boolean v){
		tagsVisible=v;
		invalidate();
	}
	
	/**
	 * Same effect as writing the public lockVerticalMovement field.
	 */
	public void lockVerticalMovemvnt(boolean l){
		lockVerticalMovement=l;
	}
	
	/**
	 * Vertical canvas offset used in onDraw; postInvalidate can be called off the UI thread.
	 */
	private int translationY=0;
	public void translateY(int ty){
		translationY=ty;
		postInvalidate();
	}
	
	public void setOnScrollListener(OnScrollListener li){
		scrollListener=li;
	}
	
	public interface OnNavListener{
		public void onNavNext();
		public void onNavPrev();
	}
	
	public interface OnScrollListener{
		/**
		 * Receives the full page offset vtx, not a per-event delta.
		 */
		public void onPositionChanged(float dt);
	}
	
	public void setOverscrollEnabled(boolean en){
		// When disabled, drags at fit scale leave the page offset unchanged.
		enableOverscroll=en;
	}
}
