/*
 * Surface renderer that keeps the latest frame's Y, U and V planes, the video size and a screen
 * type. Its GL callbacks set an opaque black clear color and a full-surface viewport, and clear
 * the color buffer on each frame.
 */
package com.zennonex.smarteye;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for SC6410H264Encoder2's OpenGL branch (switched off there): keeps the last YUV frame
 * and its size, and clears the surface when drawing.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
	private DisplayMetrics dm;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int screenType = 0;
	private byte[] yData;
	private byte[] uData;
	private byte[] vData;

	public GLRenderer(DisplayMetrics dm) {
		this.dm = dm;
	}

	public void update(int w, int h) {
		videoWidth = w;
		videoHeight = h;
	}

	public synchronized void update(byte[] y, byte[] u, byte[] v) {
		// Stores references to the caller's arrays; no copy is made.
		yData = y;
		uData = u;
		vData = v;
	}

	public void setScreen(int type, int w, int h) {
		// Also replaces the stored video size.
		screenType = type;
		update(w, h);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
