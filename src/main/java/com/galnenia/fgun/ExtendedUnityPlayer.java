package com.galnenia.fgun;

import android.content.ContextWrapper;

import com.galnenia.fgun.plugin.TextBuffer;
import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The player that uploads the TextBuffer's pending text to its textures once a frame, on the GL
 * thread, and remembers that it did until clearRefresh().
 */
public class ExtendedUnityPlayer extends UnityPlayer
{
	private final TextBuffer mTextBuffer;
	/**
	 * Volatile because onDrawFrame sets it on the GL thread while other threads read and clear it.
	 */
	private volatile boolean mNeedRefresh = false;

	public ExtendedUnityPlayer(ContextWrapper context, TextBuffer textBuffer) {
		super(context);
		mTextBuffer = textBuffer;
	}

	@Override public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		// The flag is only ever raised here. A frame with nothing to upload leaves it set until
		// clearRefresh().
		if ( mTextBuffer.update() ) {
			mNeedRefresh = true;
		}
	}

	public boolean needRefresh() {
		return mNeedRefresh;
	}
	public void clearRefresh() {
		mNeedRefresh = false;
	}
}
