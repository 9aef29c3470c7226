/*
 * Drives both activities through Robolectric as the engine and the game's scripts would, and
 * prints each result instead of asserting it. The fgun part queues text, lets frames pass so the
 * player uploads it, then reads text metrics, a saved file, the back key and dialogs. The
 * fgun_alpha part adds two Google accounts with tokens and starts a local sign-in server that
 * serves a 12345-byte file. It then sets the galnenia.auth host and port properties to that server
 * before sign-in and the update download. Calls that block on a dialog go through GameScript,
 * which answers each dialog with the choice given.
 */
package com.galnenia;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.galnenia.fgun_alpha.AndroidAuthUtil;
import com.galnenia.fgun_alpha.DownLoadController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.SignInServer;

/**
 * The README's example: plays the engine, which starts each activity, and the game's scripts,
 * which call the plug-in's public methods; prints what comes back.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginExample {
	private static void print(String what, Object value) {
		System.out.println("example: " + what + " = " + value);
	}

	private static void frames() {
		// Idles the main looper for 50 ms of virtual time, so the player's frames run and queued
		// dialog work is carried out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@Test
	public void run() throws Exception {
		// Program 1: the game's screen with its own player.
		com.galnenia.fgun.UnityGalneniaPluginActivity fgun =
			Robolectric.buildActivity(com.galnenia.fgun.UnityGalneniaPluginActivity.class).setup().get();
		fgun.setTextEntry(1, "こんにちは", 256, 64, 32, 10);
		fgun.setTextEntry(2, "Galnenia", 256, 64, 32, 11);
		fgun.writeString(3, "HP 100", 8, 16, 128, 128, 24, 12);
		// Nothing has been uploaded before a frame runs, so this prints false.
		print("needRefresh before a frame", fgun.needRefresh());
		frames();
		print("needRefresh after a frame", fgun.needRefresh());
		// The flag stays set across later frames until clearRefresh resets it.
		fgun.clearRefresh();
		print("needRefresh after clearRefresh", fgun.needRefresh());
		print("getDispSize(\"Hi\", 32)", fgun.getDispSize("Hi", 32));
		print("getDispSize(\"Hello, world\", 32)", fgun.getDispSize("Hello, world", 32));
		print("getFontAscent(32)", fgun.getFontAscent(32));
		print("getFontDescent(32)", fgun.getFontDescent(32));
		// Offset 0 and length 9 cover all nine bytes of "fgun save".
		fgun.SaveBin("save.bin", "fgun save".getBytes("UTF-8"), 0, 9);
		print("fgun LoadBinTry(save.bin)", new String(fgun.LoadBinTry("save.bin"), "UTF-8"));
		fgun.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A back press is reported once: the first call prints true and the second prints false.
		print("fgun IsBackPressed", com.galnenia.fgun.UnityGalneniaPluginActivity.IsBackPressed());
		print("fgun IsBackPressed again", com.galnenia.fgun.UnityGalneniaPluginActivity.IsBackPressed());
		// Choice 1 clicks いいえ, the second item of the exit dialog, and OnBackPressed returns that
		// index.
		print("fgun OnBackPressed answered いいえ", GameScript.call(() -> com.galnenia.fgun.UnityGalneniaPluginActivity.OnBackPressed(), 1));
		com.galnenia.fgun.UnityGalneniaPluginActivity.MsgBox("ようこそ");
		// Idling lets the message dialog show before its text is read.
		frames();
		print("fgun MsgBox shows", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Program 2: the engine's activity with sign-in and update download.
		com.galnenia.fgun_alpha.UnityGalneniaPluginActivity alpha =
			Robolectric.buildActivity(com.galnenia.fgun_alpha.UnityGalneniaPluginActivity.class).setup().get();
		// Length 10 covers all of "alpha save".
		alpha.SaveBin("save.bin", "alpha save".getBytes("UTF-8"), 0, 10);
		print("fgun_alpha LoadBinTry(save.bin)", new String(alpha.LoadBinTry("save.bin"), "UTF-8"));
		AndroidAuthUtil util = new AndroidAuthUtil();
		alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		print("fgun_alpha IsBackPressed", util.IsBackPressed());
		print("fgun_alpha IsBackPressed again", util.IsBackPressed());
		print("fgun_alpha OnBackPressed answered はい", GameScript.call(() -> util.OnBackPressed(), 0));
		com.galnenia.fgun_alpha.UnityGalneniaPluginActivity.MsgBox("アップデートがあります");
		frames();
		print("fgun_alpha MsgBox shows", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		AccountManager accounts = AccountManager.get(alpha);
		// Two accounts of type com.google, each with an "ah" token, so the account chooser offers
		// taro first and hanako second.
		for (String name : new String[]{"taro@example.com", "hanako@example.com"}) {
			Account account = new Account(name, "com.google");
			shadowOf(accounts).addAccount(account);
			accounts.setAuthToken(account, "ah", "ah-token-of-" + name);
		}
		File served = Files.createTempDirectory("served").toFile();
		// The update file the download fetches; its 12345 bytes are compared with the downloaded
		// file's size at the end.
		Files.write(new File(served, "fgun-update.apk").toPath(), new byte[12345]);
		SignInServer.trustOnThisMachine();
		SignInServer server = new SignInServer(0, served);
		System.setProperty("galnenia.auth.host", "localhost");
		// Uses the port the server reports, so the plug-in's sign-in calls reach this local
		// server.
		System.setProperty("galnenia.auth.port", String.valueOf(server.getPort()));

		// Choice 1 picks hanako. GetGoogleId also saves the chosen name to the googleid file that
		// is read next.
		print("GetGoogleId answered hanako", GameScript.call(() -> util.GetGoogleId(), 1));
		print("googleid file", new String(alpha.LoadBinTry("googleid"), "UTF-8"));
		print("GetGoogleToken", GameScript.call(() -> util.GetGoogleToken(alpha, "hanako@example.com", false)));
		// Signs in with the saved googleid against the local server.
		print("GetGalneniaToken", GameScript.call(() -> util.GetGalneniaToken(alpha)));
		// Stays 0 after a successful sign-in; a failure would give Integer.MIN_VALUE plus a
		// PLUGIN_ERROR code.
		print("GetErrorCode", util.GetErrorCode());

		// Starts DownLoadController. Robolectric records the intent, and buildActivity below runs
		// the controller with it.
		util.ExecUpdateActivity(alpha, "https://localhost:" + server.getPort() + "/fgun-update.apk");
		DownLoadController download =
			Robolectric.buildActivity(DownLoadController.class, shadowOf(alpha).getNextStartedActivity()).setup().get();
		// Polls on a script thread while GameScript keeps idling the main looper, until the
		// controller starts its next activity, the installer.
		Intent installer = GameScript.call(() -> {
			Intent started;
			while ((started = shadowOf(download).peekNextStartedActivity()) == null) {
				Thread.sleep(10);
			}
			return started;
		});
		print("installer intent", installer + " data=" + installer.getData());
		// The downloaded file should be as long as the 12345 bytes that were served.
		print("downloaded size / served size", new File(installer.getData().getPath()).length() + " / 12345");
		server.close();
	}
}
