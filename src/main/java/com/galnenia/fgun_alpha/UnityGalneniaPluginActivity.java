/*
 * Extends the Unity player activity with static helpers that Unity-side code can call without an
 * instance: a back-key flag, an error code, a message box, starting another activity and blocking
 * until it ends, and private-file load and save. onCreate stores the instance and a Handler in
 * static fields that MsgBox depends on, so MsgBox only works after onCreate has run.
 * dispatchKeyEvent records back presses, and IsBackPressed reads and clears that record. The
 * screen is kept on from onCreate until onDestroy.
 */
package com.galnenia.fgun_alpha;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * UnityPlayerActivityを直接継承した基底クラスです。
 * 様々な追加処理を行えるようになります。
 *
 */
public class UnityGalneniaPluginActivity extends UnityPlayerActivity {
	/**
	 * ActivityのStaticインスタンスが格納されています。
	 */
	public static UnityGalneniaPluginActivity rootActivity = null;

	/**
	 * Limit on finish polls in ExecActivity; the wait gives up only once the count exceeds it, so
	 * on the sixth poll.
	 */
	public static final int RETRY_COUNT_INTENT_FINISH = 5;

	/**
	 * Set in onCreate, so it stays null until then and MsgBox fails before that.
	 */
	static public Handler handler;

	// Error収集用
	static public int st_error_code = 0;
	static public void SetErr(int _err)
	{
		// The stored value is offset from Integer.MIN_VALUE, so PLUGIN_ERROR_NO_GOOGLEID (1)
		// becomes -2147483647; Err returns 0 until SetErr is first called.
		st_error_code = Integer.MIN_VALUE + _err;
	}
	static public int Err()
	{
		return st_error_code;
	}
	// エラーコード
	public final static int PLUGIN_ERROR_NO_GOOGLEID = 1;
	public final static int PLUGIN_ERROR_FAILED_AUTH_ACCOUNT = 2;
	
	// BackKeyを押されたかどうか
	public static boolean stb_isBackPressed = false;
	
	/**
	 * BackKeyを押されたかどうかを、返値で返します。<br>
	 * 但し一度callされるとその後は戻り値はfalseになります。<br>
	 * @return =true BackKeyを押された。 =false BackKeyを押されていない。
	 */
	static public boolean IsBackPressed()
	{
		// The value is copied before the reset, so each recorded press reports true to exactly one
		// call.
		final boolean _bres = stb_isBackPressed;
		stb_isBackPressed = false;
		return _bres;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d("UnityGalneniaPlugin:PluginActivity", "## Entrance<12/02/14 18:40>");
        // The static fields are set before super.onCreate, so the static helpers can reach this
        // instance and its handler.
        rootActivity = this ;
        handler = new Handler();
        super.onCreate(savedInstanceState);
        // 画面の自動消灯を防ぐ
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		Log.d("UnityGalneniaPlugin:PluginActivity", "onCreate called!");
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 画面の自動消灯防止を解除する
        this.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }
    
    // BackKeyが呼ばれた場合のコールバック
    static public int OnBackPressed()
    {
    	Log.d("UnityGalneniaPlugin:onBackPressed", "Entrance onBackPressed.");
    	final String[] _yesno = {"はい","いいえ"}; 
    	// The helper's result is returned to the caller unchanged, after logging.
    	final int _result = ActivityHelper.ShowSelectListTry("終了してもよろしいでしょうか？", _yesno);
    	Log.d("UnityGalneniaPlugin:onBackPressed", "Dialog result = " + _result);
    	return _result;
    }

    // BackKeyの押下を記録し、Unityへは渡さない
    @Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of the back key is recorded and consumed; its ACTION_UP and all
        // other keys still reach Unity through super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                stb_isBackPressed = true;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    static public void MsgBox( final String _msg )
    {
    	// The dialog is built inside a Runnable on the handler's thread, not the caller's; _msg is
    	// final so the Runnable can capture it.
    	handler.post( new Runnable() {
    		public void run() {
    			new AlertDialog.Builder(rootActivity).setMessage(_msg).setPositiveButton(android.R.string.ok, null).show();
    		}
    	} );
    }
    
    // アクティビティを起動し、その終了を待つ
    // 戻り値での返しは無しで
    static public void ExecActivity(Activity activity, Intent intent)
    {
    	Log.d("UnityGalneniaPlugin:ExecActivity", "### Entrance");
		activity.startActivity( intent );
		// First phase: it polls up to 10 times, 100 ms apart, and counts running tasks whose base
		// activity is the intent's component, stopping at the first poll that finds one.
		int foundAtStart = 0;
		for(int i=0;i<10;++i)
		{
			ActivityManager acm = (ActivityManager)activity.getSystemService(ACTIVITY_SERVICE);
			List<RunningTaskInfo> taskS;
			taskS = acm.getRunningTasks(Integer.MAX_VALUE);
			for(RunningTaskInfo task:taskS)
			{
				if(task.baseActivity.equals(intent.getComponent()))
				{
					foundAtStart++;
				}
			}
			if(foundAtStart > 0)
			{
				Log.d("UnityGalneniaPlugin:ExecActivity", "### Found");
				break;
			}
			try
			{ // 時間を稼ぐ
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				Log.d("UnityGalneniaPlugin", "error:"+e.toString());
				
			}
		}
		Log.d("UnityGalneniaPlugin:ExecActivity", "### Wait startup end. Found="+foundAtStart);
		int _retry_times = 0;
		// Second phase: every 500 ms it recounts the matching tasks and returns as soon as the
		// count differs from foundAtStart. This blocks the calling thread throughout.
		while(true)
		{
			try
			{ // 時間を稼ぐ
				Thread.sleep( 500 );
			}
			catch(InterruptedException e)
			{
				Log.d("UnityGalneniaPlugin:ExecActivity", "### Sleep exception = "+e.toString());
				
			}
			
			Log.d("UnityGalneniaPlugin:ExecActivity", "### Wait finish begin.");
			ActivityManager acm = (ActivityManager)activity.getSystemService(ACTIVITY_SERVICE);
			List<RunningTaskInfo> taskS;
			int found = 0;
			taskS = acm.getRunningTasks(Integer.MAX_VALUE);
			for(RunningTaskInfo task:taskS)
			{
				if(task.baseActivity.equals(intent.getComponent()))
				{
					found++;
				}
			}
			// For example, with foundAtStart 1 the method returns once the count drops to 0. With
			// foundAtStart 0 it returns as soon as a matching task appears, or else after six
			// polls (about 3 s).
			if(found != foundAtStart)
			{
				Log.d("UnityGalneniaPlugin:ExecActivity", "### Wait finish end.");
				return;
			}
			++_retry_times;
			Log.d("UnityGalneniaPlugin:ExecActivity", "### found="+found+"/Found="+foundAtStart+"retry="+_retry_times);
			// リトライ回数を超え、かつ起動が一度も検出されていなければ待機を打ち切る
			if( (RETRY_COUNT_INTENT_FINISH < _retry_times)
			&& 	((0 == found) && (0 == foundAtStart)) )
			{
				break;
			}
		}
		Log.d("UnityGalneniaPlugin:ExecActivity", "### Intent finish retry overtime = "+_retry_times);
    }
    
    // ロード
	public byte[] LoadBinTry(String filePath)
	{
		Log.d("UnityGalneniaPlugin:LoadBinTry", "### Entrance. ["+filePath+"]");
		byte[] ioBuffer = null;
        // available() is taken as the file size, and an empty file yields null. One read fills the
        // buffer, and any exception also yields null.
        try (FileInputStream in = openFileInput(filePath))
        {
    		if(in.available() == 0)
    		{
    			Log.d("UnityGalneniaPlugin:LoadBinTry", "### return null not available exit.");
    			return null;
    		}
        	ioBuffer = new byte[in.available()];
        	in.read(ioBuffer);
    		Log.d("UnityGalneniaPlugin:LoadBinTry", "### return available exit.");
        	return ioBuffer;
        } catch (FileNotFoundException e) {
    		Log.d("UnityGalneniaPlugin:LoadBinTry", "### error:file not exception."+e.toString());
        } catch (IOException e) {
    		Log.d("UnityGalneniaPlugin:LoadBinTry", "### error:other io exception."+e.toString());
        }
		Log.d("UnityGalneniaPlugin:LoadBinTry", "### return null exit.");
        return null;    	
    }
	// セーブ
    public void SaveBin(String filePath, byte[] obj, int offset, int length)
    {
		Log.d("UnityGalneniaPlugin:SaveBinTry", "### Entrance.");
    		
    	// MODE_PRIVATE replaces any existing content. Failures are only logged, and the caller is
    	// not told about them.
    	try (FileOutputStream out = openFileOutput(filePath, MODE_PRIVATE))
    	{
    		out.write(obj, offset, length);
    	} catch (FileNotFoundException e)
    	{
    		Log.d("UnityGalneniaPlugin:SaveBinTry", "### error:file not found exception."+e.toString());
    	} catch (IOException e)
    	{
    		Log.d("UnityGalneniaPlugin:SaveBinTry", "### error:other exception."+e.toString());
    	}
    }
}
