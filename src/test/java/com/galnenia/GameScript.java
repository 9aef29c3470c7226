package com.galnenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.shadows.ShadowDialog;

/** Plays the game's scripts, which call the plug-in from a thread of their own. */
public final class GameScript {
	/**
	 * Runs the call on its own thread while the main looper idles, answering each new dialog with
	 * the next of the choices given (an item's index, or -1 to cancel it), and returns its result.
	 */
	public static <T> T call(Callable<T> call, int... choices) throws Exception {
		// The call runs on its own thread because plug-in calls wait for a dialog that only the
		// main looper can show and answer.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "game script").start();
		// A dialog already showing is ignored, so only dialogs opened by this call get answered.
		Dialog answered = ShadowDialog.getLatestDialog();
		long deadline = System.currentTimeMillis() + 20000;
		for (int next = 0; !task.isDone(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the call did not end");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Each dialog is answered once. Once the choices run out, further dialogs stay open
			// until the deadline fails.
			if (dialog != answered && dialog != null && dialog.isShowing() && next < choices.length) {
				answered = dialog;
				if (choices[next] < 0) {
					dialog.cancel();
				} else {
					shadowOf((AlertDialog) dialog).clickOnItem(choices[next]);
				}
				next++;
			}
		}
		// Runs whatever the call posted on its way out. get() wraps a thrown exception in an
		// ExecutionException.
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}
}
