/*
 * Runs the update check end to end under Robolectric against a local HTTP server that serves a
 * temporary folder. Each test writes version.json, points a NewVersion at the server and calls
 * checkUpdateVersion. The results arrive asynchronously, so the test then polls, advancing both
 * real time and the main looper, until the expected dialog, toast or log shows up. The download
 * tests then click through the update dialog, the progress dialog and the later alert, in that
 * order.
 */
package com.obtenia.appupdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private Activity activity;
	/**
	 * Served as the APK; the saved copy must match it byte for byte.
	 */
	private byte[] apk = new byte[5000];
	/**
	 * Expected download destination; the install intent must point at this file.
	 */
	private File saved = new File(Environment.getExternalStorageDirectory(), "app.apk");

	@Before
	public void setUp() throws Exception {
		// Port 0 binds a free port, so check() reads the actual port back from the server.
		server = UpdateServer.start(folder.getRoot(), 0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo info = new PackageInfo();
		info.packageName = activity.getPackageName();
		// The installed version is code 3, name 1.3, so version(3) is not newer and version(4) is.
		info.versionCode = 3;
		info.versionName = "1.3";
		shadowOf(activity.getPackageManager()).installPackage(info);
		folder.newFolder("apk");
		// Path matches the "apkname" that version() writes into the JSON.
		Files.write(new File(folder.getRoot(), "apk/app.apk").toPath(), apk);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void check(String answer) throws Exception {
		Files.write(new File(folder.getRoot(), "version.json").toPath(), answer.getBytes("UTF-8"));
		// Each call builds a new NewVersion over the current version.json, so a test can check
		// twice with different answers.
		new NewVersion(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "version.json")
				.checkUpdateVersion();
	}

	private static String version(int code) {
		// A one-entry array; "apksize" 300000 bytes is shown as 0.29M (300000 / 1048576 ≈ 0.286).
		return "[{\"versionCode\":\"" + code + "\",\"versionName\":\"1.4\",\"apkname\":\"apk/app.apk\","
				+ "\"apksize\":\"300000\",\"apkinfo\":\"修复错误\"}]";
	}

	/** Idles the main looper until the condition holds or the time is up. */
	private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		// Each pass sleeps 20 ms of real time and idles 20 ms of looper time, then tests the
		// condition; returning false on timeout lets callers assert absence too.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private static AlertDialog awaitDialog(String title) throws InterruptedException {
		// Matching on title skips older dialogs that may still be the latest one.
		assertTrue(title, await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes "现在更新" and waits for "下载通知"; returns the progress dialog. */
	private ProgressDialog download() throws Exception {
		check(version(4));
		click(awaitDialog("软件更新"), AlertDialog.BUTTON_POSITIVE);
		// Index 0 is the update dialog and index 1 the progress dialog, so a third shown dialog
		// would be the 下载通知 alert; it must not appear within 2 s.
		assertFalse(await(() -> ShadowDialog.getShownDialogs().size() > 2, 2000)); // 下载通知 waits 3 s, not the UI
		awaitDialog("下载通知");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("正在下载...", shadowOf(progress).getTitle().toString());
		return progress;
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() throws Exception {
		check(version(4));
		String message = shadowOf(awaitDialog("软件更新")).getMessage().toString();
		// 1.3 comes from the installed package info, 1.4 and 修复错误 from the JSON, and 0.29M from
		// 300000 bytes.
		assertEquals("当前版本：1.3\n发现新版本：1.4\n大小：0.29M\n更新信息:\n修复错误\n", message);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void sameVersionOrNoArrayShowsNoDialog() throws Exception {
		check(version(3));
		// An equal code of 3 must show no dialog.
		assertFalse(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
		// An object instead of an array: wait for a "Config" log, then expect still no dialog.
		check("{\"versionCode\":\"4\"}");
		assertTrue(await(() -> !ShadowLog.getLogsForTag("Config").isEmpty(), 20000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineWarnsWithAToast() throws Exception {
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		check(version(4));
		assertEquals("网络不可用！请检查网络或稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateNowSavesTheApk() throws Exception {
		// The asserted maximum for the 5000-byte file is 4.
		assertEquals(4, download().getMax());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void failedDownloadOffersNoInstall() throws Exception {
		// With the file gone, the server answers the APK request with 404.
		new File(folder.getRoot(), "apk/app.apk").delete();
		check(version(4));
		click(awaitDialog("软件更新"), AlertDialog.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(await(() -> !progress.isShowing(), 20000));
		// Three more seconds covers the alert's delay; still only two dialogs shown means no
		// install offer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void confirmInstallsTheApk() throws Exception {
		ProgressDialog progress = download();
		// The positive button on the 下载通知 alert must start an ACTION_VIEW intent for the saved
		// APK.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(saved), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertFalse(progress.isShowing());
	}

	@Test
	public void cancelOnlyDismissesTheProgress() throws Exception {
		ProgressDialog progress = download();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(progress.isShowing());
	}
}
