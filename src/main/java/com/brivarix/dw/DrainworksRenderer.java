/*
 * Drives the native game from GLSurfaceView's render thread. The first surface size change
 * initialises native code with the screen size, the package paths and the position of an asset
 * inside the package. Later size changes only resize, and each frame runs one native step.
 */
package com.brivarix.dw;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class DrainworksRenderer implements GLSurfaceView.Renderer {
	/**
	 * Because the flag is static, it stays true when the activity is recreated, which then calls
	 * reinit instead of a full init.
	 */
	static Boolean surfaceInitialized = false; 

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glViewport(0, 0, w, h);
		
		DrainworksJNILib.activity = DrainworksSurfaceView.activity;
		
		if (surfaceInitialized == false) {
			PackageManager pm = DrainworksSurfaceView.activity.getPackageManager();
			ApplicationInfo ai = null;
			String inputpath = null;
			String inputfile = null;
			try {
				// If the lookup fails, both paths stay null and are still passed to init.
				ai = pm.getApplicationInfo("com.brivarix.dw", 0);
				inputfile = ai.sourceDir;
				inputpath = ai.dataDir;
			} catch (PackageManager.NameNotFoundException e) {
			}
			AssetManager assetManager = DrainworksSurfaceView.activity
					.getAssets();
			AssetFileDescriptor afd = null;
			
			// Offset and length of this asset inside the package, passed to the native side
			long size = 0;
			long offset = 0;
			try {
				afd = assetManager.openFd("DW.png");
				if (afd != null) {
					offset = afd.getStartOffset();
					size = afd.getLength();
					afd.close();
				}
			} catch (IOException e) {
			}

			// If DW.png cannot be opened, both size and offset stay 0.
			DrainworksJNILib.init(w, h, inputpath, inputfile, (int) size, (int) offset);
			surfaceInitialized = true;
		}
		else {
			DrainworksJNILib.reinit(w, h);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		DrainworksJNILib.step();
	}
}
