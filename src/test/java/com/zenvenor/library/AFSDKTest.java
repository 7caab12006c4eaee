/*
 * Robolectric tests that drive AFSDK through its static Unity entry points. They check what
 * reaches the UnityPlayer stub, the Matrix stub's last request and the platform server stub. Each
 * test starts from UnityHost.start, so the activity, global values and channel init are fresh, and
 * PlatformServer.received is cleared so only this test's requests are seen. Work that crosses
 * threads is awaited with waitFor; work posted on the main looper only needs idle. The tests run
 * through the game's calls in order, then the rules those calls depend on.
 */
package com.zenvenor.library;

import static com.zenvenor.library.UnityHost.idle;
import static com.zenvenor.library.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import mobi.zendanix.platform.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every call goes through AFSDK as Unity makes it, with the manifest's start, and the stand-ins
 * in stubs/ for Unity, the 360 game SDK and the platform server.
 */
@RunWith(RobolectricTestRunner.class)
public class AFSDKTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = UnityHost.start();
		PlatformServer.received.clear();
	}

	/**
	 * Builds the JSON the 360 login screen answers with: errno 0 and the given access token.
	 */
	private static String loginAnswer(String token) {
		return "{\"errno\":0,\"data\":{\"access_token\":\"" + token + "\"}}";
	}

	private static int functionCode() {
		return Matrix.lastIntent.getIntExtra("function_code", 0);
	}

	// runs action, waits for the toast it leads to, and gives its text
	private static String toastAfter(Runnable action) {
		// The count is taken before the action, so a toast shown by an earlier step does not
		// satisfy the wait.
		int shown = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String login(String token) {
		// Cleared first so the wait below needs a fresh login result, not one left by an earlier
		// login in the same test.
		UnityPlayer.received.remove("U3D_LoginResult");
		AFSDK.AF_Login();
		idle();
		// 257 is the function_code the test expects on the request AF_Login sends.
		assertEquals(257, functionCode());
		Matrix.answer(loginAnswer(token));
		// The platform check runs on a background thread, hence waitFor instead of idle.
		waitFor(() -> UnityPlayer.received.containsKey("U3D_LoginResult"));
		return UnityPlayer.received.get("U3D_LoginResult");
	}

	private static Bundle charge(String money) {
		AFSDK.globalSetValue("Game_Charge_Money", money);
		AFSDK.globalSetValue("Game_Charge_Cpid", "cp-1");
		AFSDK.globalSetValue("Game_Server_Id", "3");
		// Cleared so that an empty Bundle back means this charge sent no request to 360.
		Matrix.lastIntent = null;
		// Every charge path in these tests ends in a toast, so waiting for one marks the charge as
		// finished.
		toastAfter(AFSDK::AF_Charge);
		return Matrix.lastIntent == null ? new Bundle() : Matrix.lastIntent.getExtras();
	}

	private static boolean exceptionLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("!!! Exception")) {
				return true;
			}
		}
		return false;
	}

	// --- each call the game makes, start to quit ---

	@Test
	public void startInitsTheChannel() {
		assertEquals("true", UnityPlayer.received.get("U3D_InitResult"));
		assertEquals("qihoo", AFSDK.globalGetValue("From_Id"));
		assertEquals("qihoo", AFSDK.globalGetValue("SDK_LOGIN_EXTRA"));
		assertTrue(Matrix.initialized);
	}

	@Test
	public void globalInitRegistersTheChannelCalls() {
		assertEquals("unity3d", AFSDK.globalGetValue("Platform"));
		assertEquals("Android_qihoo", AFSDK.globalGetValue("Channel"));
		assertEquals("SDK_Login", AFSDK.globalGetValue("Fun_Login"));
		assertEquals("SDK_OnRoleLevelUp", AFSDK.globalGetValue("Fun_OnRoleLevelUp"));
	}

	@Test
	public void loginGivesThePlatformAccount() {
		// Unity receives the platform account prefixed with qihoo_, not the 360 token.
		String uid = "qihoo_" + PlatformServer.accountFor("token-a");
		assertEquals(uid, login("token-a"));
		assertEquals(uid, AFSDK.globalGetValue("Game_Used_Uid"));
		assertEquals("token-a", PlatformServer.received.get("/login/check").get("token"));
		// The token has to reach the platform form but never the log.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("token-a"));
		}
	}

	@Test
	public void sessionCheckIsValid() {
		AFSDK.AF_CheckSessionValid();
		idle();
		assertEquals("true", UnityPlayer.received.get("U3D_SessionResult"));
	}

	@Test
	public void switchAccountLogsOutAndLogsInAgain() {
		login("token-a");
		AFSDK.AF_SwitchAccount();
		idle();
		// 265 is the function_code expected for the switch request; answering it with {} clears
		// both uids and sends U3D_BackToLogin with an empty message.
		assertEquals(265, functionCode());
		Matrix.answer("{}");
		idle();
		assertEquals("", AFSDK.globalGetValue("Game_Sdk_Uid"));
		assertEquals("", AFSDK.globalGetValue("Game_Used_Uid"));
		assertEquals("", UnityPlayer.received.get("U3D_BackToLogin"));
		Matrix.lastIntent = null;
		// A new login request follows after one second of main-looper time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(257, functionCode());
		Matrix.answer(loginAnswer("token-b"));
		waitFor(() -> !AFSDK.globalGetValue("Game_Used_Uid").isEmpty());
		assertEquals("qihoo_" + PlatformServer.accountFor("token-b"), AFSDK.globalGetValue("Game_Used_Uid"));
	}

	@Test
	public void userCentreShowsTheHint() {
		assertEquals("请通过浮标进行操作", toastAfter(AFSDK::AF_EnterUserCenter));
	}

	@Test
	public void chargeSendsTheOrderTo360() {
		login("token-a");
		// With Rate 0.5 and 650 asked, the test expects the 360 request to carry amount 600 and
		// exchange_rate 2.
		AFSDK.globalSetValue("Rate", "0.5");
		Bundle pay = charge("650");
		// The Matrix stub answers payments as unpaid by default, hence the failure toast.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1025, pay.getInt("function_code"));
		assertEquals("600", pay.getString("amount"));
		assertEquals("2", pay.getString("exchange_rate"));
		// The 360 order id is the one the platform server issued; the game's cp-1 goes only into
		// the platform form.
		assertEquals(PlatformServer.lastOrderId, pay.getString("app_order_id"));
		assertEquals(PlatformServer.accountFor("token-a"), pay.getString("qihoo_user_id"));
		assertEquals(AFSDK.globalGetValue("Pay_Callback_Url"), pay.getString("notify_uri"));
		Map<String, String> order = PlatformServer.received.get("/order/create");
		assertEquals("cp-1", order.get("cp_order_id"));
		assertEquals("3", order.get("game_server_id"));
	}

	@Test
	public void roleDataReachesThePlatform() {
		login("token-a");
		AFSDK.globalSetValue("Game_Role_Name", "Hero");
		AFSDK.globalSetValue("Game_Role_Level", "12");
		AFSDK.globalSetValue("Game_Server_Id", "3");
		AFSDK.AF_OnEnterGame();
		waitFor(() -> PlatformServer.received.containsKey("/role/save"));
		Map<String, String> role = PlatformServer.received.get("/role/save");
		assertEquals("Hero", role.get("role_name"));
		assertEquals("12", role.get("level"));
		assertEquals("3", role.get("area_id"));
		assertEquals(PlatformServer.accountFor("token-a"), role.get("role_id"));
	}

	@Test
	public void quitThrough360() {
		AFSDK.AF_QuitDialog();
		idle();
		assertEquals(2050, functionCode());
		Matrix.answer("{\"which\":0}");
		assertFalse(activity.isFinishing());
		Matrix.answer("{\"which\":2}");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitWithTheBuiltInDialog() {
		// Emptying Fun_QuitDialog makes AF_QuitDialog use its own confirm dialog instead of asking
		// 360.
		AFSDK.globalSetValue("Fun_QuitDialog", "");
		AFSDK.AF_QuitDialog();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出游戏？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecycleReachesGameMethod() {
		AFSDK sdk = AFSDK.getInstance();
		sdk.Android_OnResume();
		sdk.Android_OnPause();
		sdk.Android_OnStop();
		sdk.Android_OnRestart();
		sdk.Android_OnConfigurationChanged();
		sdk.Android_OnActivityResult(1, Activity.RESULT_OK, new Intent());
		sdk.Android_OnNewIntent(new Intent());
		sdk.Android_OnDestroy();
		// Each lifecycle call has to pass without a logged exception, and OnDestroy has to reach
		// Matrix.destroy, which clears initialized.
		assertFalse(exceptionLogged());
		assertFalse(Matrix.initialized);
	}

	// --- the rules those calls rest on ---

	@Test
	public void loginCancelAsksAgainAfterASecond() {
		AFSDK.AF_Login();
		idle();
		Matrix.answer("{\"errno\":-1}");
		Matrix.lastIntent = null;
		// Idling 999 ms shows no new request yet; 1 ms more makes exactly 1000 ms, when the login
		// request repeats, and the cancel sends nothing to Unity.
		ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
		assertNull(Matrix.lastIntent);
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(257, functionCode());
		assertFalse(UnityPlayer.received.containsKey("U3D_LoginResult"));
	}

	@Test
	public void loginWithoutATokenOrARefusedOneFails() {
		AFSDK.AF_Login();
		idle();
		// A success answer without access_token fails before any platform call; a blank token is
		// sent and refused; both show the same toast.
		assertEquals("登录失败,请检查网络", toastAfter(() -> Matrix.answer("{\"errno\":0,\"data\":{}}")));
		assertFalse(PlatformServer.received.containsKey("/login/check"));
		assertEquals("登录失败,请检查网络", toastAfter(() -> Matrix.answer(loginAnswer(" "))));
		assertTrue(PlatformServer.received.containsKey("/login/check"));
		assertFalse(UnityPlayer.received.containsKey("U3D_LoginResult"));
	}

	@Test
	public void loginResultNeedsTheUid() {
		AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
		// Message 1002 with an empty Game_Sdk_Uid shows the error toast and sends no login result
		// to Unity.
		assertEquals("!!! sdk 或 sdk_uid 为空，请检查", toastAfter(() -> AFSDK.getInstance().sendEmptyMessage(1002)));
		assertFalse(UnityPlayer.received.containsKey("U3D_LoginResult"));
	}

	@Test
	public void moneyThatDoesNotParseStartsNoPayment() {
		login("token-a");
		// 6.5 is not a whole number, so the money does not parse, the exception is logged and no
		// order is created.
		AFSDK.globalSetValue("Game_Charge_Money", "6.5");
		AFSDK.AF_Charge();
		idle();
		assertTrue(exceptionLogged());
		assertFalse(PlatformServer.received.containsKey("/order/create"));
	}

	@Test
	public void payAnswersAndExpiryCodes() {
		login("token-a");
		// Sets the stub's answer for the next payment only; later payments fall back to unpaid.
		Matrix.answerNextPay("{\"error_code\":0}");
		charge("600");
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		Matrix.answerNextPay("{\"error_code\":-1}");
		charge("600");
		assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
		String[][] expiries = {{"4009911", "QT已失效，请重新登录"}, {"4010201", "AccessToken已失效，请重新登录"}};
		for (String[] expiry : expiries) {
			Matrix.answerNextPay("{\"error_code\":" + expiry[0] + "}");
			charge("600");
			assertEquals(expiry[1], ShadowToast.getTextOfLatestToast());
			// After an expiry code, the next charge sends nothing to 360 and shows the same expiry
			// toast again.
			assertTrue(charge("600").isEmpty());
			assertEquals(expiry[1], ShadowToast.getTextOfLatestToast());
			// the earlier payment's screen reports success, which unblocks payments
			Matrix.answer("{\"error_code\":0}");
			assertEquals(1025, charge("600").getInt("function_code"));
		}
	}

	@Test
	public void noOrderGivesNoPayment() throws Exception {
		login("token-a");
		// With the server stopped, the order request answers null, so no 360 request is made.
		PlatformServer.stop();
		try {
			assertTrue(charge("600").isEmpty());
			assertEquals("获取订单失败", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarted in finally, so a failed assertion still leaves the server running for
			// later tests.
			PlatformServer.start(activity);
		}
	}

	/** Unity's activity, with AppInfo.properties taken from another package. */
	public static class OtherAssetsActivity extends Activity {
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	@Test
	public void appInfoParsing() throws Exception {
		File apk = File.createTempFile("appinfo", ".zip");
		apk.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/AppInfo.properties"));
		// Only lines between the braces count, each split at its first = and trimmed; the test
		// expects parsing to stop at the line that has no =.
		zip.write(("# x = 1\nunity3d\nT_Skipped = 1\n{\n  T_Key  =  a value  \nT_Url = http://h/p?a=1&b=2\n"
				+ "no equals sign\nT_After = 2\n}\n").getBytes("UTF-8"));
		zip.close();
		OtherAssetsActivity.assets = new AssetManager();
		OtherAssetsActivity.assets.addAssetPath(apk.getPath());
		AFSDK.getInstance().Android_OnCreate(Robolectric.buildActivity(OtherAssetsActivity.class).setup().get());
		assertEquals("a value", AFSDK.globalGetValue("T_Key"));
		assertEquals("http://h/p?a=1&b=2", AFSDK.globalGetValue("T_Url"));
		// T_Skipped sits before the brace and T_After after the line without =, so neither is
		// stored.
		assertFalse(AFSDK.getInstance().containsKey("T_Skipped"));
		assertFalse(AFSDK.getInstance().containsKey("T_After"));
	}

}
