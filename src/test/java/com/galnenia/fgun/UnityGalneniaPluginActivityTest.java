/*
 * Checks the fgun activity under Robolectric with native graphics. It covers window flags and the
 * player view, text reaching textures frame by frame, text metrics, memory figures, the error
 * code, the back key and its dialog, message boxes, ExecActivity and private files. The two
 * shadows replace the GL calls and record, for each texture id, a copy of the last bitmap
 * uploaded. A test then compares that copy with a bitmap it draws the same way TextBuffer does.
 * @Before resets the recorded textures and the static error code, because both outlive a single
 * test.
 */
package com.galnenia.fgun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.galnenia.GameScript;
import com.galnenia.HostRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {UnityGalneniaPluginActivityTest.ShadowGLES20.class, UnityGalneniaPluginActivityTest.ShadowGLUtils.class})
public class UnityGalneniaPluginActivityTest {
	/** Records the texture bound on the GL context. */
	@Implements(GLES20.class)
	public static class ShadowGLES20 {
		/**
		 * Set by glBindTexture and read by texImage2D, so each upload is filed under the texture
		 * bound just before it, in the same order TextBuffer.upload binds and then uploads.
		 */
		static int bound;

		@Implementation
		protected static void glBindTexture(int target, int texture) { bound = texture; }
	}

	/** Records the image that each texture received last. */
	@Implements(GLUtils.class)
	public static class ShadowGLUtils {
		static final Map<Integer, Bitmap> textures = new HashMap<>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			// Keeps a copy because TextBuffer reuses an entry's bitmap between frames and recycles
			// a clear's bitmap right after uploading it.
			textures.put(ShadowGLES20.bound, bitmap.copy(Bitmap.Config.ARGB_8888, false));
		}
	}

	private ActivityController<UnityGalneniaPluginActivity> controller;
	private UnityGalneniaPluginActivity activity;

	@Before
	public void start() {
		ShadowGLUtils.textures.clear();
		// st_error_code is static, so a value left by another test would otherwise carry over.
		UnityGalneniaPluginActivity.st_error_code = 0;
		controller = Robolectric.buildActivity(UnityGalneniaPluginActivity.class).setup();
		activity = controller.get();
	}

	private static void frame() {
		// Idles the main looper for 20 ms of virtual time, during which the player draws frames
		// and pending text is uploaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The texts given as text, x, y, each with its top left there, in white at that size. */
	private static Bitmap drawn(int width, int height, int size, Object... textsAt) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		paint.setColor(0xFFFFFFFF);
		// Steps through textsAt three values at a time: text, x, y.
		for (int i = 0; i < textsAt.length; i += 3) {
			// ascent is negative, so y - ascent moves the baseline below y until the text's top
			// sits at y, as TextBuffer.writeString does; for example, an ascent of -30 with y 4
			// gives a baseline of 34.
			new Canvas(bitmap).drawText((String) textsAt[i], (Integer) textsAt[i + 1], (Integer) textsAt[i + 2] - paint.ascent(), paint);
		}
		return bitmap;
	}

	@Test
	public void screenAndLifeCycle() {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		View player = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(player instanceof ExtendedUnityPlayer);
		assertTrue(player.hasFocus());

		// While paused the player draws no frames, so the entry stays pending; after resume the
		// next frame uploads it and sets needRefresh.
		controller.pause();
		activity.setTextEntry(1, "Paused", 64, 32, 16, 10);
		frame();
		assertFalse(activity.needRefresh());
		controller.resume();
		frame();
		assertTrue(activity.needRefresh());

		controller.pause().stop().destroy();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void eachTextReachesItsTextureAtTheNextFrame() {
		activity.setTextEntry(1, "Galnenia", 128, 48, 32, 10);
		activity.setTextEntry(2, "Fgun", 128, 48, 24, 11);
		// setTextEntry only draws into the entry's bitmap and queues its id, so nothing reaches GL
		// before a frame.
		assertTrue(ShadowGLUtils.textures.isEmpty());
		assertFalse(activity.needRefresh());
		frame();
		// Ensures the upload is not blank; otherwise a blank image could never tell a missing text
		// from a present one.
		assertFalse(drawn(128, 48, 32).sameAs(ShadowGLUtils.textures.get(10)));
		assertTrue(drawn(128, 48, 32, "Galnenia", 0, 0).sameAs(ShadowGLUtils.textures.get(10)));
		assertTrue(drawn(128, 48, 24, "Fgun", 0, 0).sameAs(ShadowGLUtils.textures.get(11)));
		// A second frame with nothing pending leaves needRefresh true, because only clearRefresh
		// resets it.
		frame();
		assertTrue(activity.needRefresh());
		activity.clearRefresh();
		frame();
		assertFalse(activity.needRefresh());
	}

	@Test
	public void writtenStringsStayUntilTheTextureIsCleared() {
		activity.writeString(3, "HP", 8, 4, 64, 64, 16, 12);
		// The same id and the same 64 x 64 size keep the bitmap, so MP is drawn beside HP instead
		// of replacing it.
		activity.writeString(3, "MP", 8, 30, 64, 64, 16, 12);
		frame();
		assertTrue(drawn(64, 64, 16, "HP", 8, 4, "MP", 8, 30).sameAs(ShadowGLUtils.textures.get(12)));

		// The clear erases entry 3's bitmap and uploads a blank 32 x 16 image to texture 12, which
		// becomes that texture's latest upload.
		activity.ClearRequest(12, 32, 16);
		frame();
		assertTrue(drawn(32, 16, 16).sameAs(ShadowGLUtils.textures.get(12)));
		// The erased bitmap is kept at 64 x 64, so only SP appears on it and the earlier text does
		// not come back.
		activity.writeString(3, "SP", 8, 4, 64, 64, 16, 12);
		frame();
		assertTrue(drawn(64, 64, 16, "SP", 8, 4).sameAs(ShadowGLUtils.textures.get(12)));
	}

	@Test
	public void aRemovedEntryIsNotUploaded() {
		activity.setTextEntry(1, "Gone", 64, 32, 16, 10);
		// Removing the entry before the frame also drops its pending upload, so the frame uploads
		// nothing and needRefresh stays false.
		activity.removeTextEntry(1);
		frame();
		assertTrue(ShadowGLUtils.textures.isEmpty());
		assertFalse(activity.needRefresh());
	}

	@Test
	public void textMetrics() {
		assertTrue(activity.getDispSize("Hello, world", 32) > activity.getDispSize("Hi", 32));
		assertTrue(activity.getDispSize("Hi", 64) > activity.getDispSize("Hi", 32));
		// Ascent is measured above the baseline and is negative; descent is measured below it and
		// is positive.
		assertTrue(activity.getFontAscent(32) < 0);
		assertTrue(activity.getFontDescent(32) > 0);
	}

	@Test
	public void memoryFigures() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 300 << 20 is 300 MiB, or 314572800 bytes; 64 << 20 is 67108864.
		info.availMem = 300 << 20;
		info.threshold = 64 << 20;
		info.lowMemory = true;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// The getters return what the last UpdateLinuxHeapInfo read, which is why the update is
		// called again after the figures change.
		activity.UpdateLinuxHeapInfo();
		assertEquals(300 << 20, activity.GetLinuxHeapAvailableSize());
		assertEquals(64 << 20, activity.GetLinuxHeapThresholdSize());
		assertTrue(activity.IsLinuxHeapLow());
		// The heap getters return ints, so totalMemory is compared after the same cast.
		assertEquals((int) Runtime.getRuntime().totalMemory(), activity.GetHeapTotalSize());
		assertTrue(Integer.compareUnsigned(activity.GetHeapFreeSize(), activity.GetHeapTotalSize()) <= 0);
		// 3L << 30 is 3221225472, which is above Integer.MAX_VALUE (2147483647), so the available
		// size reads back as Integer.MAX_VALUE.
		info.availMem = 3L << 30;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		activity.UpdateLinuxHeapInfo();
		assertEquals(Integer.MAX_VALUE, activity.GetLinuxHeapAvailableSize());
	}

	@Test
	public void errorCode() {
		UnityGalneniaPluginActivity.SetErr(UnityGalneniaPluginActivity.PLUGIN_ERROR_FAILED_AUTH_ACCOUNT);
		// The reported value is Integer.MIN_VALUE plus the code that was set, which gives
		// MIN_VALUE + 2 here.
		assertEquals(Integer.MIN_VALUE + 2, UnityGalneniaPluginActivity.Err());
	}

	@Test
	public void backKey() throws Exception {
		// Only a back-key down is consumed and recorded; the key up and other keys return false
		// and record nothing.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(UnityGalneniaPluginActivity.IsBackPressed());
		assertFalse(UnityGalneniaPluginActivity.IsBackPressed());
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(UnityGalneniaPluginActivity.IsBackPressed());

		// GameScript clicks item 1, いいえ, and its index comes back. A cancel (-1) later makes
		// OnBackPressed return -1.
		assertEquals(1, (int) GameScript.call(() -> UnityGalneniaPluginActivity.OnBackPressed(), 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了してもよろしいでしょうか？", shadowOf(dialog).getTitle().toString());
		assertArrayEquals(new CharSequence[]{"はい", "いいえ"}, shadowOf(dialog).getItems());
		assertEquals(-1, (int) GameScript.call(() -> UnityGalneniaPluginActivity.OnBackPressed(), -1));
	}

	@Test
	public void messageBox() {
		UnityGalneniaPluginActivity.MsgBox("メッセージ");
		frame();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("メッセージ", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	@Test
	public void execActivityWaitsForTheActivityToEnd() throws Exception {
		assertExecActivityWaits(activity, UnityGalneniaPluginActivity::ExecActivity);
	}

	/** Checks that exec starts the activity, and returns only once its task has gone. */
	public static void assertExecActivityWaits(Activity activity, BiConsumer<Activity, Intent> exec) throws Exception {
		// A running task whose base activity is the intent's component makes the started activity
		// look alive to exec.
		Intent intent = new Intent(activity, Activity.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = intent.getComponent();
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
		Thread script = new Thread(() -> exec.accept(activity, intent));
		script.start();
		// After 1.5 s the script thread must still be blocked, because the task is still listed.
		script.join(1500);
		assertTrue(script.isAlive());
		assertEquals(intent.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
		// Emptying the task list is what lets exec return; the 3 s join gives it time to notice.
		shadowOf(manager).setTasks(Collections.emptyList());
		script.join(3000);
		assertFalse(script.isAlive());
	}

	@Test
	public void privateFiles() throws Exception {
		// Offset 2 and length 3 of "xxabcxx" save only "abc".
		activity.SaveBin("save.bin", "xxabcxx".getBytes("UTF-8"), 2, 3);
		assertArrayEquals("abc".getBytes("UTF-8"), activity.LoadBinTry("save.bin"));
		// A missing file and an empty file both read back as null, not as an empty array.
		assertNull(activity.LoadBinTry("missing.bin"));
		activity.SaveBin("empty.bin", new byte[0], 0, 0);
		assertNull(activity.LoadBinTry("empty.bin"));
	}
}
