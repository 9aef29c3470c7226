/*
 * Stand-in for the game engine's UnityPlayer, which the engine brings at run time: a plain
 * FrameLayout with the members that the project calls. It renders nothing; from resume() to
 * pause() it calls the per-frame callback onDrawFrame on the main looper about every 16 ms, as the
 * engine calls it on its GL thread.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.khronos.opengles.GL10;

public class UnityPlayer extends FrameLayout {
	private final Bundle mSettings = new Bundle();
	private final Handler mFrameHandler = new Handler(Looper.getMainLooper());
	private final Runnable mFrame = new Runnable() {
		public void run() {
			// Always passes null for gl, so an override must not use it here.
			onDrawFrame(null);
			mFrameHandler.postDelayed(this, 16);
		}
	};

	public UnityPlayer(ContextWrapper context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public View getView() { return this; }

	public Bundle getSettings() { return mSettings; }

	public void init(int glesMode, boolean trueColor8888) {}

	public void pause() { mFrameHandler.removeCallbacks(mFrame); }

	public void resume() {
		mFrameHandler.removeCallbacks(mFrame);
		mFrameHandler.post(mFrame);
	}

	public void configurationChanged(Configuration newConfig) {}

	public void windowFocusChanged(boolean hasFocus) {}

	public void quit() { pause(); }

	/** Called once a frame. */
	public void onDrawFrame(GL10 gl) {}
}
