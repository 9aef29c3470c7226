/*
 * Checks the fgun_alpha activity against the same expectations as the fgun one. It covers the
 * static rootActivity and handler set after setup, keep-screen-on cleared on destroy, the error
 * code offset, the back key and its exit dialog, message boxes, ExecActivity's wait and private
 * files. Calls go both to the activity's statics and through AndroidAuthUtil, which sees the same
 * back press and error code.
 */
package com.galnenia.fgun_alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.galnenia.GameScript;
import com.galnenia.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostRunner.class)
public class UnityGalneniaPluginActivityTest {
	private ActivityController<UnityGalneniaPluginActivity> controller;
	private UnityGalneniaPluginActivity activity;
	private final AndroidAuthUtil util = new AndroidAuthUtil();

	@Before
	public void start() {
		// st_error_code is static and shared with other tests, so it is reset here.
		UnityGalneniaPluginActivity.st_error_code = 0;
		controller = Robolectric.buildActivity(UnityGalneniaPluginActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void lifeCycle() {
		assertSame(activity, UnityGalneniaPluginActivity.rootActivity);
		// The handler runs on the main looper, so the dialogs it posts appear when a test idles
		// that looper.
		assertSame(Looper.getMainLooper(), UnityGalneniaPluginActivity.handler.getLooper());
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		controller.pause().stop().destroy();
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
	}

	@Test
	public void errorCode() {
		UnityGalneniaPluginActivity.SetErr(UnityGalneniaPluginActivity.PLUGIN_ERROR_NO_GOOGLEID);
		assertEquals(Integer.MIN_VALUE + 1, UnityGalneniaPluginActivity.Err());
		// AndroidAuthUtil reads the same code: Integer.MIN_VALUE plus PLUGIN_ERROR_NO_GOOGLEID,
		// which is MIN_VALUE + 1 here.
		assertEquals(Integer.MIN_VALUE + 1, util.GetErrorCode());
	}

	@Test
	public void backKey() throws Exception {
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Reading the press through AndroidAuthUtil consumes it, so the activity's static later
		// reports none.
		assertTrue(util.IsBackPressed());
		assertFalse(util.IsBackPressed());
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(UnityGalneniaPluginActivity.IsBackPressed());

		// Choice 0 answers はい, and OnBackPressed returns that index.
		assertEquals(0, (int) GameScript.call(() -> util.OnBackPressed(), 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了してもよろしいでしょうか？", shadowOf(dialog).getTitle().toString());
		assertArrayEquals(new CharSequence[]{"はい", "いいえ"}, shadowOf(dialog).getItems());
	}

	@Test
	public void messageBox() {
		UnityGalneniaPluginActivity.MsgBox("アップデートがあります");
		// Idling runs the main looper's queued work, so the dialog is showing before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("アップデートがあります", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void execActivityWaitsForTheActivityToEnd() throws Exception {
		// Reuses the fgun check, passing this activity's ExecActivity.
		com.galnenia.fgun.UnityGalneniaPluginActivityTest.assertExecActivityWaits(activity, UnityGalneniaPluginActivity::ExecActivity);
	}

	@Test
	public void privateFiles() throws Exception {
		activity.SaveBin("save.bin", "xxabcxx".getBytes("UTF-8"), 2, 3);
		assertArrayEquals("abc".getBytes("UTF-8"), activity.LoadBinTry("save.bin"));
	}
}
