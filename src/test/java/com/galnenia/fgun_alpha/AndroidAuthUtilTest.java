/*
 * Each test starts with a fresh activity and two Google accounts whose "ah" tokens are "ah-" plus
 * the account name. It also gets an empty served directory and a local sign-in server, reached
 * through the galnenia.auth host and port properties; @After closes the server. Calls that show
 * dialogs or block run on a script thread through GameScript, which answers the dialogs in order.
 * Update tests start DownLoadController with the intent the activity recorded, and wait for it to
 * finish before checking what it started or toasted.
 */
package com.galnenia.fgun_alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.galnenia.GameScript;
import com.galnenia.HostRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.SignInServer;

/** The fgun_alpha activity's list choice, orientation, Google account and sign-in, and update download. */
@RunWith(HostRunner.class)
public class AndroidAuthUtilTest {
	private UnityGalneniaPluginActivity activity;
	private final AndroidAuthUtil util = new AndroidAuthUtil();
	private AccountManager accounts;
	private File served;
	private SignInServer server;

	@Before
	public void start() throws Exception {
		// The error code is static, so GetErrorCode checks see only this test's failures.
		UnityGalneniaPluginActivity.st_error_code = 0;
		activity = Robolectric.buildActivity(UnityGalneniaPluginActivity.class).setup().get();
		accounts = AccountManager.get(activity);
		for (String name : new String[]{"taro@example.com", "hanako@example.com"}) {
			Account account = new Account(name, "com.google");
			shadowOf(accounts).addAccount(account);
			accounts.setAuthToken(account, "ah", "ah-" + name);
		}
		served = Files.createTempDirectory("served").toFile();
		SignInServer.trustOnThisMachine();
		server = new SignInServer(0, served);
		System.setProperty("galnenia.auth.host", "localhost");
		System.setProperty("galnenia.auth.port", String.valueOf(server.getPort()));
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	@Test
	public void showSelectListTry() throws Exception {
		String[] items = {"A", "B", "C"};
		// Choice 2 clicks C, so index 2 comes back; a cancel (-1) returns -1.
		assertEquals(2, (int) GameScript.call(() -> ActivityHelper.ShowSelectListTry("選択", items), 2));
		assertArrayEquals(items, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertEquals(-1, (int) GameScript.call(() -> ActivityHelper.ShowSelectListTry("選択", items), -1));
	}

	@Test
	public void orientation() throws Exception {
		// Choice 0 picks 縦画面, the first item, and portrait is requested.
		GameScript.call(() -> { ActivityHelper.ChangeScreenPromptBlocking(activity); return null; }, 0);
		assertArrayEquals(new String[]{"縦画面", "横画面"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// With a landscape configuration, both 1 and -1 end with landscape requested; -1 is
		// checked after the request is reset to unspecified.
		RuntimeEnvironment.setQualifiers("+land");
		GameScript.call(() -> { ActivityHelper.ChangeScreen(activity, 1); return null; });
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		ActivityHelper.ChangeScreen(activity, -1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void googleAccountChoiceAsksAgainWhenCancelled() throws Exception {
		// The first dialog is cancelled and the chooser is shown again; the answer 1 then picks
		// hanako, and the cancel sets no error code.
		assertEquals("hanako@example.com", GameScript.call(() -> ActivityHelper.GetGoogleAccountPromptBlocking(), -1, 1));
		assertEquals(0, util.GetErrorCode());
	}

	@Test
	public void noGoogleAccount() throws Exception {
		shadowOf(accounts).removeAllAccounts();
		assertNull(GameScript.call(() -> ActivityHelper.GetGoogleAccountPromptBlocking()));
		// With no accounts the call returns null with no answers given, and it reports
		// Integer.MIN_VALUE plus PLUGIN_ERROR_NO_GOOGLEID.
		assertEquals(Integer.MIN_VALUE + UnityGalneniaPluginActivity.PLUGIN_ERROR_NO_GOOGLEID, util.GetErrorCode());
	}

	@Test
	public void googleIdIsChosenOnceThenRemembered() throws Exception {
		// The first call asks and saves the choice to the googleid file; the later call, given no
		// answers, returns the saved name.
		assertEquals("taro@example.com", GameScript.call(() -> util.GetGoogleId(), 0));
		assertEquals("taro@example.com", new String(activity.LoadBinTry("googleid"), "UTF-8"));
		assertEquals("taro@example.com", GameScript.call(() -> util.GetGoogleId()));
	}

	@Test
	public void googleToken() throws Exception {
		assertEquals("ah-hanako@example.com", GameScript.call(() -> util.GetGoogleToken(activity, "hanako@example.com", false)));
		try {
			// An account that is not on the device fails with a RuntimeException, which FutureTask
			// wraps, so the cause is checked.
			GameScript.call(() -> util.GetGoogleToken(activity, "jiro@example.com", false));
			fail();
		} catch (Exception e) {
			assertTrue(e.getCause() instanceof RuntimeException);
		}
	}

	@Test
	public void galneniaTokenFromTheSignInServer() throws Exception {
		activity.SaveBin("googleid", "hanako@example.com".getBytes("UTF-8"), 0, 18);
		String token = GameScript.call(() -> util.GetGalneniaToken(activity));
		// The token is 32 lowercase hex characters, and a second sign-in returns a different one.
		assertTrue(token, token.matches("[0-9a-f]{32}"));
		assertTrue(!token.equals(GameScript.call(() -> util.GetGalneniaToken(activity))));
		assertEquals(0, util.GetErrorCode());
	}

	@Test
	public void noSignInServer() throws Exception {
		activity.SaveBin("googleid", "hanako@example.com".getBytes("UTF-8"), 0, 18);
		server.close();
		// With the server closed, the token is the empty string and the error code records the
		// failed sign-in.
		assertEquals("", GameScript.call(() -> util.GetGalneniaToken(activity)));
		assertEquals(Integer.MIN_VALUE + UnityGalneniaPluginActivity.PLUGIN_ERROR_FAILED_AUTH_ACCOUNT, util.GetErrorCode());
	}

	private DownLoadController download(String path) throws Exception {
		util.ExecUpdateActivity(activity, "https://localhost:" + server.getPort() + path);
		DownLoadController controller =
			Robolectric.buildActivity(DownLoadController.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Polls on a script thread while GameScript idles the main looper, so the controller's
		// work can run until it finishes.
		GameScript.call(() -> { while (!controller.isFinishing()) Thread.sleep(10); return null; });
		return controller;
	}

	@Test
	public void updateDownloadStartsTheInstaller() throws Exception {
		Files.write(new File(served, "update.apk").toPath(), new byte[30000]);
		// The installer intent views the downloaded file as a package archive, and the file is as
		// long as the 30000 bytes that were served.
		Intent installer = shadowOf(download("/update.apk")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(30000, new File(installer.getData().getPath()).length());
	}

	@Test
	public void failedDownloadShowsTheToast() throws Exception {
		DownLoadController controller = download("/missing.apk");
		// A path the server lacks ends with no installer started and a failure toast.
		assertNull(shadowOf(controller).getNextStartedActivity());
		assertEquals("ダウンロードに失敗しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadWithNoUrlFinishes() {
		// A controller whose intent has no URL finishes during setup.
		assertTrue(Robolectric.buildActivity(DownLoadController.class, new Intent()).setup().get().isFinishing());
	}
}
