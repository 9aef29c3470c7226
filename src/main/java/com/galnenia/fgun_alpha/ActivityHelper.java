/*
 * Shows blocking pick-list dialogs on the UI thread and uses them to choose a screen orientation
 * or a Google account. ShowSelectListTry posts an AlertDialog through
 * UnityGalneniaPluginActivity.handler and parks the calling thread on a latch until the user picks
 * an item or cancels, and the other prompts build on it. ChangeScreen locks the activity's
 * orientation and, for an explicit choice, polls the configuration until the rotation takes
 * effect.
 */
package com.galnenia.fgun_alpha;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class ActivityHelper {
    /**
     * Item order fixes the mapping: index 0 (portrait) and 1 (landscape) match ChangeScreen's
     * targetid, and a cancel yields -1, which keeps the current orientation.
     */
    public static void ChangeScreenPromptBlocking(final Activity _activity) {
        // メニュー
        final String[] strItems  = {"縦画面","横画面"};
        final int targetid = ShowSelectListTry("画面選択",strItems);
        ChangeScreen(_activity,targetid);

    };

    public static void ChangeScreen(Activity _activity,int targetid) {
        // -1 means there is no rotation to wait for; the Configuration orientation constants are
        // non-negative, so the check below tells the cases apart.
        int targetOrientation = -1;
        if (targetid == 1) {    // 横画面
            targetOrientation = Configuration.ORIENTATION_LANDSCAPE;
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (targetid == 0) {   // 縦画面
            targetOrientation = Configuration.ORIENTATION_PORTRAIT;
           _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {  // その他（=選択中の画面モードを選択）
            // Locks whatever orientation is showing now, so later device rotation no longer
            // changes it.
            if (_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        if ( targetOrientation >= 0 ) {
            // Polls every 100 ms for at most 3000 ms (30 checks) until the configuration reports
            // the requested orientation; an interrupt is swallowed and still counts as a step.
            for ( int w = 0 ; (w < 3000) && (_activity.getResources().getConfiguration().orientation != targetOrientation) ; w += 100) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
            }
        }
    }

    public static String GetGoogleAccountPromptBlocking() {

        AccountManager accountManager = AccountManager.get(UnityGalneniaPluginActivity.rootActivity);
        Account[] accounts = accountManager.getAccountsByType("com.google");

        // With no Google accounts there is nothing to choose, so the error is recorded for
        // GetErrorCode and null is returned.
        if (accounts.length == 0) {
            Log.d("UnityGalneniaPlugin:ActivityHelper", "Googleアカウントが取得できません");
            UnityGalneniaPluginActivity.SetErr(UnityGalneniaPluginActivity.PLUGIN_ERROR_NO_GOOGLEID);
            return null;
        }

        String[] strItems  = new String[accounts.length];
        for (int w = 0; w < accounts.length; w++) {
            strItems[w] = accounts[w].name;
        }
        Account activeAccount = null;
        int _call_count = 0;
        // A cancelled dialog returns -1, so the list is shown again until an account is actually
        // picked.
        while (activeAccount == null) {
            int targetidx = ShowSelectListTry("利用するGoogleアカウントを選択して下さい",strItems);
            if (targetidx >= 0) {
                activeAccount = accounts[targetidx];
                Log.d("UAP:ActivityHelper","### selected account = " + targetidx);
            }
            _call_count++;
            Log.d("UAP:ActivityHelper","### ShowSelectList = " + _call_count);
        }

        return activeAccount.name;
    };


    /**
     * Returns the chosen item index, or -1 on cancel. The dialog is built in a Runnable posted to
     * handler while this thread waits, so the caller must not be the thread that handler runs on,
     * or the post could never execute.
     */
    public static int ShowSelectListTry(final String title, final String[] itemS) {


        // UIスレッドでダイアログを表示し、選択されるまで待機する（キャンセル時は-1）
        final int	selected[] = {-1};
        final CountDownLatch signal = new CountDownLatch(1);

        UnityGalneniaPluginActivity.handler.post( new Runnable(){
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(UnityGalneniaPluginActivity.rootActivity);
                builder.setTitle(title);
                builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog) {
                        // キャンセル時
                        signal.countDown();
                    }
                });
                builder.setItems(itemS, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                        signal.countDown();
                    }});
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.show();
            }
        } );

        // Interrupts are ignored and the wait resumes, so this returns only after a click or a
        // cancel releases the latch.
        while(true) {
            try {
                signal.await();
                break;
            }
            catch (InterruptedException e) {
            }
        };

        return selected[0];

    }

};
