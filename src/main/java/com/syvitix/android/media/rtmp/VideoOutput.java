package com.syvitix.android.media.rtmp;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the renderer of the call's incoming video: decoding and drawing video are a
 * renderer's work, which isn't rebuilt here (RTMPClient hands on no frames). It gives the
 * GLSurfaceView the renderer it needs and clears it to black.
 */
public class VideoOutput implements GLSurfaceView.Renderer {

	public VideoOutput(GLSurfaceView view){
		view.setEGLContextClientVersion(2);
		view.setRenderer(this);
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/** The rotation (0, 90, 180, 270) frames would be drawn with; no frames are drawn. */
	public void setFrameOrientation(int degrees){
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config){
		GLES20.glClearColor(0, 0, 0, 1);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height){
		GLES20.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl){
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
