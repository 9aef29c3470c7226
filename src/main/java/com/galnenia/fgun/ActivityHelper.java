/*
 * Asks the player to pick one entry of a list while the calling thread waits. The dialog is built
 * and shown on the handler's thread, and a latch holds the caller until an item is clicked or the
 * dialog is cancelled.
 */
package com.galnenia.fgun;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public class ActivityHelper {

    public static int ShowSelectListTry(final String title, final String[] itemS) {

        // UIスレッドでダイアログを表示し、選択されるまで待機する（キャンセル時は-1）
        final int	selected[] = {-1};
        final CountDownLatch signal = new CountDownLatch(1);

        // Calling this on the handler's own thread would block that thread in await before the
        // dialog is ever built.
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
                        // The latch's countDown also makes the write to selected[0] visible to the
                        // waiting thread.
                        signal.countDown();
                    }});
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.show();
            }
        } );

        while(true) {
            try {
                // An interrupt does not end the wait; the loop simply waits again.
                signal.await();
                break;
            }
            catch (InterruptedException e) {
            }
        };

        return selected[0];

    }

};
