/*
 * Hosts an extended Unity player as the activity's only view and gives callers public hooks around
 * it. Text measuring and drawing go to a TextBuffer that the player also holds, and key, focus,
 * configuration and lifecycle events are passed on to the player. Static state (rootActivity,
 * handler, the error code and the back-key latch) is set in onCreate or by the key handler and is
 * read later by the static helpers. Memory getters read a snapshot that UpdateLinuxHeapInfo must
 * fill first. Other helpers launch an activity and wait on it, show dialogs, and load or save
 * private files.
 */
package com.galnenia.fgun;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galnenia.fgun.plugin.TextBuffer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class UnityGalneniaPluginActivity extends Activity
{
	// static values.

	public static final int	PLUGIN_ERROR_NO_GOOGLEID			= 1;
	public static final int	PLUGIN_ERROR_FAILED_AUTH_ACCOUNT	= 2;

	/**
	 * ExecActivity stops waiting on this count only when no matching task was seen in either
	 * phase.
	 */
	public static final int	RETRY_COUNT_INTENT_FINISH			= 5;
	
	/**
	 * Assigned in onCreate and used by MsgBox as the dialog owner, so MsgBox needs onCreate to
	 * have run.
	 */
	public static UnityGalneniaPluginActivity	rootActivity = null;
	
	public void setTextEntry(int id, String text, int width, int height, int textSize, int textureId){
		mTextBuffer.setEntry(id, text, width, height, textSize, textureId );
	};
	public void writeString(int id, String text, int x, int y, int textureWidth, int textureHeight, int fontSize, int textureId) {
		mTextBuffer.writeString(id, text, x, y, textureWidth, textureHeight, fontSize, textureId);
	}
	public void removeTextEntry(int buf_id ) {
		mTextBuffer.removeEntry(buf_id);
	}
	public boolean needRefresh() {
		return mUnityPlayer.needRefresh();
	}
	public void clearRefresh() {
		mUnityPlayer.clearRefresh();
	}
	public float getDispSize( String _text, int fontSize ) {
		return mTextBuffer.getDispSize(_text, fontSize); 
	}
	/**
	 * Builds a new anti-aliased Paint on each call, so the metrics depend only on fontSize.
	 */
	private Paint.FontMetrics getFontMetrics( int fontSize ) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize( fontSize );
		paint.setColor( 0xFFFFFFFF );
		return paint.getFontMetrics();
	}
	public float getFontAscent(int fontSize) {
		// Android reports ascent as a negative offset above the baseline and descent as a positive
		// one below it.
		return getFontMetrics( fontSize ).ascent;
	}
	public float getFontDescent(int fontSize) {
		return getFontMetrics( fontSize ).descent;
	}

	private ExtendedUnityPlayer mUnityPlayer;
	private TextBuffer mTextBuffer;

	private ActivityManager.MemoryInfo	mLinuxHeapInfo;
	public void ClearRequest(int texture_id, int width, int height) {
		mTextBuffer.ClearRequest(texture_id, width, height);
	}
	/**
	 * Refreshes the system memory info read by the getters below.
	 */
	public void UpdateLinuxHeapInfo() {
		// Each call replaces the snapshot, and the getters below read only this object. Calling
		// them before the first update throws NullPointerException because the field is still
		// null.
		mLinuxHeapInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.getMemoryInfo(mLinuxHeapInfo);
	}
	public int GetLinuxHeapAvailableSize() {
		// availMem is a long, so it is clamped before the cast. For example, 3 GiB of free memory
		// yields 2147483647.
		return (int)Math.min(mLinuxHeapInfo.availMem, Integer.MAX_VALUE);
	}
	public int GetLinuxHeapThresholdSize() {
		return (int)mLinuxHeapInfo.threshold;
	}
	public int GetHeapTotalSize() {
		Runtime runtime = Runtime.getRuntime();
		return (int) (runtime.totalMemory());
	}
	public int GetHeapFreeSize() {
		Runtime runtime = Runtime.getRuntime();
		return (int) (runtime.freeMemory());
	}
	public boolean IsLinuxHeapLow() {
		return mLinuxHeapInfo.lowMemory;
	}

	public static Handler	handler	= null;
	public static int		st_error_code = 0;
	/**
	 * Stores codes offset from Integer.MIN_VALUE, so the result is always negative. For example,
	 * SetErr(PLUGIN_ERROR_NO_GOOGLEID) stores -2147483647, and the initial 0 means no error was
	 * set.
	 */
	public static void SetErr(int _err) { st_error_code = Integer.MIN_VALUE + _err; }
	public static int Err() { return st_error_code; };

	public static boolean	stb_isBackPressed		= false;
	/**
	 * Reads and clears the latch, so each back press is reported once. Presses made between two
	 * polls merge into a single true.
	 */
	public static boolean	IsBackPressed() { 
		boolean _bres = stb_isBackPressed;
		stb_isBackPressed	= false;
		return _bres;
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("UnityGalneniaPlugin:PluginActivity", "## Entrance<12/02/14 18:40>");
		// Publishes the instance and creates the handler on the thread running onCreate, which
		// MsgBox relies on later.
		rootActivity = this;
		handler = new Handler();
		
		super.onCreate(savedInstanceState);

		// We do not permit the lockscreen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		overridePendingTransition( 0, 0 ); 
		
		// Theme and window features are set before setContentView below, because Android rejects
		// requestWindowFeature after content is added.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hide the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mTextBuffer = new TextBuffer();
		mUnityPlayer = new ExtendedUnityPlayer(this,mTextBuffer);

		// GLES mode comes from the player's settings, defaulting to 1, and 32-bit colour is turned
		// off.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		// Takes focus so that key events reach the player view.
		playerView.requestFocus();

		Log.d("UnityGalneniaPlugin:PluginActivity", "onCreate called!");
	}

	// Pause Unity
    @Override protected void onPause()
    {
    	super.onPause();
    	mUnityPlayer.pause();
    }
    
    // Resume Unity
    @Override protected void onResume()
    {
    	super.onResume();
		mUnityPlayer.resume();
    }

	// Notify Unity of the configuration change.
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}

    // Quit Unity
    @Override protected void onDestroy ()
    {
    	super.onDestroy();
    	mUnityPlayer.quit();

    	// Drops the keep-screen-on flag added in onCreate.
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Asks whether to quit and returns the dialog's selection.
	//
	public static int	OnBackPressed() {
		Log.d("UnityGalneniaPlugin:onBackPressed", "Entrance onBackPressed.");
		
	   	String _yesno[] = {"はい", "いいえ"};
	   	// The caller's thread waits here for the selection, and the value is returned unchanged.
	   	int _result     = ActivityHelper.ShowSelectListTry("終了してもよろしいでしょうか？", _yesno);
		Log.d("UnityGalneniaPlugin:onBackPressed", "Dialog result = " + _result);

        return _result;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    switch (event.getAction()) {
	    case KeyEvent.ACTION_DOWN:
	        switch (event.getKeyCode()) {
		    // Remember the back key for IsBackPressed and swallow it.
	    	case KeyEvent.KEYCODE_BACK:
	    		// Only the key-down is caught. Because it is consumed here, the back key never
	    		// reaches onKeyDown or the default finish, and its key-up still goes to super.
	    		stb_isBackPressed = true;
	    		return true;
	    	default:
	    		break;
	        }
	    	break;
	    default:
	    	break;
	    }
	    return super.dispatchKeyEvent(event);
	}

	public static void	MsgBox(final String text) {
		// The dialog is posted to the handler so it is built on the thread that ran onCreate,
		// whatever thread calls MsgBox.
		handler.post( new Runnable() {
			public void run() {
				new AlertDialog.Builder(rootActivity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
			}
		} );
	}

	public static void	ExecActivity( Activity activity, Intent intent ) {
		Log.d("UnityGalneniaPlugin:ExecActivity","### Entrance");

		// After starting the activity, the method blocks the calling thread with sleeps, so the
		// caller waits until the launched task appears and then changes.
		activity.startActivity( intent );

		/*!
		 * Check the activity life cycle finished.
		 */

		int		foundAtStart = 0;
		// First phase: up to 10 polls, 100 ms apart (about 1 s in all). Each poll counts running
		// tasks whose base activity matches the intent's component and stops at the first nonzero
		// count.
		for ( int i = 0; i < 10; i++ ) {
			ActivityManager acm = (ActivityManager)activity.getSystemService(ACTIVITY_SERVICE);

			List< ActivityManager.RunningTaskInfo > taskS = acm.getRunningTasks( Integer.MAX_VALUE );

			for ( ActivityManager.RunningTaskInfo task : taskS ) {

				if ( task.baseActivity.equals( intent.getComponent() ) ) {
					foundAtStart++;
				}
			}
			if ( ( 0 < foundAtStart ) ) {
				Log.d("UnityGalneniaPlugin:ExecActivity","### Found");
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.d("UnityGalneniaPlugin","error:" + e.toString());
			}
		}

		Log.d("UnityGalneniaPlugin:ExecActivity","### Wait startup end. Found=" + foundAtStart);

		// Second phase: every 500 ms, recounts the matching tasks and ends as soon as the count
		// differs from the one found at start, for example when the launched task finishes.
		for ( int _retry_times = 0; ; ) {
			try {
				// Wait a little moment.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.d("UnityGalneniaPlugin:ExecActivity","### Sleep exception = " + e.toString());
			}

			Log.d("UnityGalneniaPlugin:ExecActivity","### Wait finish begin.");

			ActivityManager acm = (ActivityManager)activity.getSystemService(ACTIVITY_SERVICE);

			List< ActivityManager.RunningTaskInfo > taskS = acm.getRunningTasks( Integer.MAX_VALUE );

			int		found = 0;
			for ( ActivityManager.RunningTaskInfo task : taskS ) {

				if ( task.baseActivity.equals( intent.getComponent() ) ) {
					found++;
				}
			}
			if ( found != foundAtStart ) {
				Log.d("UnityGalneniaPlugin:ExecActivity","### Wait finish end.");
				break;
			}
			_retry_times++;
			Log.d("UnityGalneniaPlugin:ExecActivity","### found=" + found + "/Found=" + foundAtStart + "retry=" + _retry_times );
			// With no match in either phase, the loop exits when _retry_times reaches 6, after
			// about 3 s. While either count is nonzero, only a change in the count ends the loop.
			if ( ( RETRY_COUNT_INTENT_FINISH < _retry_times ) && ( 0 == found ) && ( 0 == foundAtStart ) ) {
				// overtime as the assumption.
				Log.d("UnityGalneniaPlugin:ExecActivity","### Intent finish retry overtime = " + _retry_times );
				break;
			}
		}

		Log.d("UnityGalneniaPlugin:ExecActivity", "ExecActivity End");
		return ;
	}

	public byte[]	LoadBinTry(String path) {
		Log.d("UnityGalneniaPlugin:LoadBinTry", "### Entrance. [" + path + "]");
		try (FileInputStream in = openFileInput(path))
	    {
	        byte[] bs;
	        // An empty file gives null, just as a missing or unreadable file does, so callers
	        // cannot tell these cases apart.
	        if ( 0 != in.available() ) {
	            // Reads the whole file in one call based on available().
	            bs = new byte[in.available()];
	            in.read(bs);
	        	Log.d("UnityGalneniaPlugin:LoadBinTry", "### return available exit.");
	            return bs;
	        }
	        Log.d("UnityGalneniaPlugin:LoadBinTry", "### return null not available exit.");
	        return null;
	    }
	    catch(FileNotFoundException e)
	    {
	        //何もしない
	        Log.d("UnityGalneniaPlugin:LoadBinTry", "### error:file not exception." + e.toString());
	    }
	    catch(IOException e)
	    {
	        //何もしない
	        Log.d("UnityGalneniaPlugin:LoadBinTry", "### error:other io exception." + e.toString());
	    }
		Log.d("UnityGalneniaPlugin:LoadBinTry", "### return null exit.");
		return null;
	}
	public void	SaveBin(String path, byte[] bin, int s, int len) {
		Log.d("UnityGalneniaPlugin:SaveBinTry", "### Entrance.");
		// MODE_PRIVATE replaces any existing file with bin[s..s+len). Failures are only logged, so
		// the caller gets no sign of them.
		try (FileOutputStream out=openFileOutput(path,MODE_PRIVATE))
	    {
            out.write(bin,s,len);
	    }
	    catch(FileNotFoundException e)
	    {
	        //何もしない
	        Log.d("UnityGalneniaPlugin:SaveBinTry", "### error:file not found exception." + e.toString());
	    }
	    catch(IOException e)
	    {
	        //何もしない
	        Log.d("UnityGalneniaPlugin:SaveBinTry", "### error:other exception." + e.toString());
	    }
	}
};
