/*
 * Implements the channel side for a game SDK reached through GameMethod. AFSDK invokes its public
 * static methods by reflection, using the names registered here into AFSDK's map. androidOnCreate
 * registers the lifecycle forwards and starts the SDK, and globalInit registers the game feature
 * methods. The listeners report outcomes by posting AFSDK codes 1000, 1001, 1002, 1006 and 1008.
 * The Activity captured in androidOnCreate and the account stored on login are shared static state
 * that later calls rely on, so androidOnCreate must run first.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvenor.library.AFSDK;

import mobi.zendanix.integrate.game.GameSDKExitListener;
import mobi.zendanix.integrate.game.GameSDKInitListener;
import mobi.zendanix.integrate.game.GameSDKLoginListener;
import mobi.zendanix.integrate.game.GameSDKLogoutListener;
import mobi.zendanix.integrate.game.GameSDKPaymentListener;
import mobi.zendanix.integrate.game.PayInfo;
import mobi.zendanix.integrate.game.RoleInfo;
import mobi.zendanix.integrate.game.UserInfo;
import mobi.zendanix.integrate.game.method.GameMethod;

public class SDK {

	/**
	 * Login account from the last successful login, used as the payment user id and the reported
	 * role id; it is null before any login.
	 */
	private static String mUserId;
	
	private static Context mContext = null;
	private static Activity mActivity = null;
	
	/**
	 * These values overlap AFSDK's result codes but go to this class's own Handler, so they don't
	 * clash.
	 */
	private static final int LOGIN 						= 1000;
	private static final int SHOW_FLOAT					= 1001;
	private static final int HIDE_FLOAT					= 1002;
	
	/**
	 * Runs login and float-button changes on the main thread; LOGIN is also posted with a
	 * one-second delay to reopen login.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			switch (id) {
				case LOGIN:
					SDK_Login();
					break;
				case SHOW_FLOAT:
					GameMethod.getInstance().showFloatButton(mActivity, true);
					break;
				case HIDE_FLOAT:
					GameMethod.getInstance().showFloatButton(mActivity, false);
					break;
			}
		}
	};
	
	private static GameSDKInitListener gameSDKInitListener = new GameSDKInitListener() {
		@Override
		public void onInitSuccess() {
			// On AFSDK's handler, 1000 tells Unity that init succeeded.
			AFSDK.getInstance().sendEmptyMessage(1000);
		}
		@Override
		public void onInitFailed(int error, String message) {
			// A failed init shows a toast and reports false to Unity through 1001; no retry is
			// made here.
			AFSDK.getInstance().ToastMessage("初始化失败,请检查网络");
			AFSDK.getInstance().sendEmptyMessage(1001);
		}
	};
	
	private static GameSDKLoginListener gameSDKLoginListener = new GameSDKLoginListener() {
		@Override
		public void onLoginFailed(int error, String message) {
			// Only a toast; Unity is sent no login result for a failure.
			AFSDK.getInstance().ToastMessage("登录失败,请检查网络");
		}
		@Override
		public void onLoginSuccess(UserInfo userInfo) {
			// check_login stores the account in AFSDK's map, and AFSDK's code 1002 combines it
			// with the Sdk name before it reaches Unity.
			mUserId = userInfo.getLoginAccount();
			check_login();
		}
		@Override
		public void onLoginCancel() {
			// Cancelling reopens the SDK login one second later.
			handler.sendEmptyMessageDelayed(LOGIN, 1000);
		}
	};
	
	private static GameSDKLogoutListener gameSDKLogoutListener = new GameSDKLogoutListener() {
		@Override
		public void onLogoutSuccess() {
			// Clears the uids and sends Unity back to login through 1008, then reopens the SDK
			// login after 1000 ms.
			AFSDK.getInstance().sendEmptyMessage(1008);
			handler.sendEmptyMessageDelayed(LOGIN, 1000);
		}
		@Override
		public void onLogoutFailed(int error, String message) {
			
		}
	};
	
	private static GameSDKPaymentListener gameSDKPaymentListener = new GameSDKPaymentListener() {
		@Override
		public void onPaySuccess() {
			AFSDK.getInstance().ToastMessage("支付成功");
		}
		@Override
		public void onPayFailed(int error, String message) {
			AFSDK.getInstance().ToastMessage("支付失败");
		}
		@Override
		public void onPayCancel() {
			AFSDK.getInstance().ToastMessage("支付取消");
		}
	};
	
	private static GameSDKExitListener gameSDKExitListener = new GameSDKExitListener() {
		@Override
		public void onExit(int code, String message) {
			// The SDK's exit confirmation ends the game by finishing the Activity; cancel leaves
			// it running.
			mActivity.finish();
		}
		@Override
		public void onCancel(int code, String message) {
			// empty
		}
	};
	
	/**
	 * Called directly by AFSDK.Android_OnCreate after the properties are loaded. The context is
	 * cast to Activity here, so it must be one.
	 */
	public static void androidOnCreate() {
		mContext = AFSDK.getInstance().getContext();
		mActivity = (Activity)mContext;
		
		// 注册平台支持函数
		AFSDK.getInstance().registerFunction("Fun_Android_On_Stop", "androidOnStop");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "androidOnDestroy");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Resume", "androidOnResume");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Pause", "androidOnPause");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Restart", "androidOnRestart");
		// AFSDK looks up the activity-result and new-intent methods with their parameter types, so
		// those signatures below must stay as they are.
		AFSDK.getInstance().registerFunction("Fun_Android_On_Activity_Result", "androidOnActivityResult");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Configuration_Changed", "androidOnConfigurationChanged");
		AFSDK.getInstance().registerFunction("Fun_Android_On_New_Intent", "androidOnNewIntent");
		
		// 对应unity init
		doInit();
	}
	
	public static void androidOnStop() {
		GameMethod.getInstance().onStop(mActivity);
	}
	
	public static void androidOnDestroy() {
		GameMethod.getInstance().onDestroy(mActivity);
	}
	
	public static void androidOnResume() {
		GameMethod.getInstance().onResume(mActivity);
	}
	
	public static void androidOnPause() {
		GameMethod.getInstance().onPause(mActivity);
	}
	
	public static void androidOnRestart() {
		GameMethod.getInstance().onRestart(mActivity);
	}
	
	public static void androidOnNewIntent(Intent intent) {
		GameMethod.getInstance().onNewIntent(mActivity, intent);
	}
	
	/**
	 * Must keep (int, int, Intent) to match AFSDK's lookup; otherwise getDeclaredMethod fails and
	 * AFSDK only logs the error.
	 */
	public static void androidOnActivityResult(int requestCode, int resultCode, Intent data) {
		GameMethod.getInstance().onActivityResult(mActivity, requestCode, resultCode, data);
	}
	
	public static void androidOnConfigurationChanged(Configuration newConfig) {
		GameMethod.getInstance().onConfigurationChanged(mActivity, newConfig);
	}
	
	/**
	 * AFSDK looks the registered name up without parameters; this hands on the current configuration.
	 */
	public static void androidOnConfigurationChanged() {
		androidOnConfigurationChanged(mActivity.getResources().getConfiguration());
	}
	
	/**
	 * Reached through AFSDK.globalInit on the main thread. Once it has run, AF_QuitDialog uses
	 * SDK_QuitDialog instead of AFSDK's built-in dialog.
	 */
	public static void globalInit() {
		AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
		AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
		AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
		AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
		AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
		AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
		AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_OnEnterGame");
		AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
	}
	
	/**
	 * The channel label is stored in the map before the SDK starts, and all listeners are set
	 * before onCreate(mActivity) so they are in place when the SDK is started.
	 */
	private static void doInit() {
        setupChannelId();
        
        GameMethod.setScreentOrient(Configuration.ORIENTATION_LANDSCAPE);
        GameMethod.setDebug(true);
        GameMethod.getInstance().setGameName(AFSDK.getInstance().getValue("Custom_GameName"));
        GameMethod.getInstance().setGameSDKInitListener(gameSDKInitListener);
        GameMethod.getInstance().setGameSDKLoginListener(gameSDKLoginListener);
        GameMethod.getInstance().setGameSDKLogoutListener(gameSDKLogoutListener);
        GameMethod.getInstance().setGameSDKPaymentListener(gameSDKPaymentListener);
        GameMethod.getInstance().setGameSDKExitListener(gameSDKExitListener);
        GameMethod.getInstance().onCreate(mActivity);
	}
	
	/**
	 * Stores the channel label from GameMethod under both SDK_LOGIN_EXTRA and From_Id.
	 */
	private static void setupChannelId() {
		String channelid = getChannelId();
		AFSDK.getInstance().setValue("SDK_LOGIN_EXTRA", channelid);
		AFSDK.getInstance().setValue("From_Id", channelid);
	}
	
	private static String getChannelId() {
		return GameMethod.getInstance().getChannelLabel();
	}
	
	public static void SDK_Login() {
		GameMethod.getInstance().login(mActivity);
	}
	
	private static void check_login() {
		AFSDK.getInstance().setValue("Game_Sdk_Uid", mUserId);
		AFSDK.getInstance().sendEmptyMessage(1002);
	}
	
	/**
	 * Reports the session as valid through 1006 straight away, without asking the SDK.
	 */
	public static void SDK_CheckSession() {
		AFSDK.getInstance().sendEmptyMessage(1006);
	}
	
	/**
	 * No user-center call is made; the player is pointed to the float button instead.
	 */
	public static void SDK_EnterUserCenter() {
		AFSDK.getInstance().ToastMessage("请通过浮标进行操作");
	}
	
	public static void SDK_QuitDialog() {
		GameMethod.getInstance().exit(mActivity);
	}
	
	/**
	 * On logout success, the logout listener clears both uids again through 1008 and reopens
	 * login.
	 */
	public static void SDK_SwitchAccount() {
		AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
		GameMethod.getInstance().logout(mActivity);
	}
	
	/**
	 * Reads charge details that must already be in the map. An absent or non-numeric money, rate
	 * or server id reaches the parse calls as "" or bad text and they throw; AFSDK's reflective
	 * caller logs the exception and no payment starts.
	 */
	public static void SDK_ChargeCoin() {
		String pay_url = AFSDK.getInstance().getValue("Pay_Callback_Url");
		String cpid = AFSDK.getInstance().getValue("Game_Charge_Cpid");
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		String moneyStr = AFSDK.getInstance().getValue("Game_Charge_Money");
		int money = Integer.parseInt(moneyStr);
		String rateStr = AFSDK.getInstance().getValue("Rate");
		float rate = Float.parseFloat(rateStr);
		
		String game_money_name = AFSDK.getInstance().getValue("Game_Money_Name");
		
		PayInfo payInfo = new PayInfo();
		payInfo.setGameServerId(Integer.parseInt(zoneId));
		payInfo.setCpOrderId(cpid);
		// Integer division: Game_Charge_Money "650" gives a total fee of 6, with the remainder
		// dropped.
		payInfo.setTotalFee(money / 100);
		// The ratio is the reciprocal of Rate, truncated: Rate "0.5" gives 2, and Rate "0.3" gives
		// 3 (1/0.3 ≈ 3.33).
		payInfo.setRatio((int)(1 / rate));
		payInfo.setIsChange(true);
		payInfo.setCoinName(game_money_name);
		payInfo.setUserId(mUserId);
		payInfo.setCallBackUrl(pay_url);
		GameMethod.getInstance().pay(mActivity, payInfo);
	}
	
	/**
	 * 上传角色信息
	 */
	public static void SDK_OnEnterGame() {
		doSaveData();
	}
	
	public static void SDK_OnRoleLevelUp() {
		doSaveData();
	}
	
	/**
	 * Shared by the enter-game and level-up reports. Each field is a map string, and an absent key
	 * gives "". The role id is the login account, and the role creation time goes in the
	 * extra-info field.
	 */
	private static void doSaveData() {
		String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
		String zoneName = AFSDK.getInstance().getValue("Game_Server_Name");
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		String guildName = AFSDK.getInstance().getValue("Game_Role_Guild_Name");
		String vipLevel = AFSDK.getInstance().getValue("Game_Role_Vip_Level");
		String level = AFSDK.getInstance().getValue("Game_Role_Level");
		String roleCreateTime = AFSDK.getInstance().getValue("Game_Role_Create_Time");
		
		RoleInfo roleInfo = new RoleInfo();
		roleInfo.setVip(vipLevel);
		roleInfo.setLevel(level);
		roleInfo.setRoleName(roleName);
		roleInfo.setRoleId(mUserId);
		roleInfo.setAreaId(zoneId);
		roleInfo.setArea(zoneName);
		roleInfo.setSociaty(guildName);
		roleInfo.setExtInfo(roleCreateTime);
		
		GameMethod.getInstance().saveRoleInfo(mActivity, roleInfo);
	}

}
