/*
 * Bridges a Unity game to a channel SDK class. Unity calls the static AF_ methods, which look a
 * method name up in a shared string map and post a message so that SDK's matching static method
 * runs by reflection on the main thread. The map is filled from the unity3d block of
 * AppInfo.properties in Android_OnCreate, by SDK's registerFunction calls, and by Unity through
 * globalSetValue. Results travel back the other way: SDK posts codes 1000–1008 to the same
 * handler, which turns them into UnitySendMessage calls. Android_OnCreate must run first, since it
 * supplies the Context used by the dialog, the toasts and asset reading.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenvenor.sdk.SDK;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Unity接入sdk时的工具单例类
 * 	* 函数名称在sdk配置表中配置，以便动态修改，所以需要通过Java反射调用静态方法
 *	* 每个渠道的具体实现由该渠道进行完成
 */
public class AFSDK {

	public static final String TAG = "Unity";
	
	private static final String mPlatform = "unity3d";
	
	/**
	 * Created lazily by getInstance; the private constructor makes that the only way to obtain an
	 * AFSDK.
	 */
	private static AFSDK mInstance = null;
	
	// unity那边的消息回调函数的id
	public static int functionID = 0;
	
	// 保存配置文件AppInfo.properties里的键值对
	private Map<String, String> mMaps = null;

	// 处理UI线程操作指令
	private static final int CALL_FUN = 99999999;
	/**
	 * These handler codes sit far above 1000–1008, the result codes SDK posts, so the two ranges
	 * cannot collide on the same handler.
	 */
	private static final int CALL_DEFAULT_QUIT_DIALOG = 100000000;
	/**
	 * Bound to the main looper, so every branch, including reflective SDK calls and the quit
	 * dialog, runs on the UI thread whatever thread posted the message. Codes 1000–1007 pair a
	 * success or failure with a Unity callback name and a "true"/"false" argument.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Bundle bundle = msg.getData();
			switch (id) {
				case 1000:
					AFSDK.sendToGame("U3D_InitResult", "true");
					break;
                case 1001:
                	AFSDK.sendToGame("U3D_InitResult", "false");
                	break;
                case 1002:
                {
                	// Combines the configured Sdk name with the uid SDK stored under Game_Sdk_Uid:
                	// Sdk "abc" and uid "42" give "abc_42", kept as Game_Used_Uid and sent to
                	// Unity. mMaps.get is used directly, so an absent key yields null, which
                	// isEmpty also treats as empty.
                	String sdk = mMaps.get("Sdk");
                	String sdk_uid = mMaps.get("Game_Sdk_Uid");
                	if (!TextUtils.isEmpty(sdk) && !TextUtils.isEmpty(sdk_uid)) {
                		String game_uid = sdk + "_" + sdk_uid;
                		mMaps.put("Game_Used_Uid", game_uid);
                		AFSDK.sendToGame("U3D_LoginResult", game_uid);
                	} else {
                		ToastMessage("!!! sdk 或 sdk_uid 为空，请检查");
                	}
                }
                	break;
                case 1003:
                	AFSDK.sendToGame("U3D_LoginResult", "");
                	break;
                case 1004:
                	AFSDK.sendToGame("U3D_PayResult", "true");
                	break;
                case 1005:
                	AFSDK.sendToGame("U3D_PayResult", "false");
                	break;
                case 1006:
                	AFSDK.sendToGame("U3D_SessionResult", "true");
                	break;
                case 1007:
                	AFSDK.sendToGame("U3D_SessionResult", "false");
                	break;
                case 1008:
                	// Both uids are cleared before Unity is told to return to login, so anything
                	// read during the switch is already empty.
                	AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
                	AFSDK.getInstance().setValue("Game_Used_Uid", "");
                	AFSDK.sendToGame("U3D_BackToLogin", "");
                	break;
                case CALL_FUN:
                {
                	// The bundle holds the map key put there by callStaticMethod, not the method
                	// name itself.
                	String key = bundle.getString("key");
                	AFSDK.getInstance().doCallStaticMethod(key);
                }
                	break;
                case CALL_DEFAULT_QUIT_DIALOG:
                	// Reached from AF_QuitDialog when no Fun_QuitDialog name is available.
                	doCallDefaultQuitDialog();
                	break;
			}
		}
	};
	
	/**
	 * Set by Android_OnCreate; the dialog, the toasts and readAppInfo all use it, and the dialog
	 * casts it to Activity.
	 */
	private Context mContext = null;
	
	private AFSDK() {
		// Synchronized because the static entry points and the main-thread handler both touch the
		// map; single get and put calls are locked, but iteration is not (see printAllValue).
		mMaps = Collections.synchronizedMap(new HashMap<String, String>());
	}
	
	public static synchronized AFSDK getInstance() {
		if (null == mInstance) {
			mInstance = new AFSDK();
		}
		return mInstance;
	}
	
	public void setValue(String key, String value) {
		mMaps.put(key, value);
	}
	
	/**
	 * Returns "" rather than null for an absent key and logs a warning, so callers can test with
	 * isEmpty without a null check; a key stored with a null value still returns null.
	 */
	public String getValue(String key) {
		String value = "";
		if (!mMaps.containsKey(key)) {
			Log.w(TAG, "!!! NOT contains key: " + key);
		} else {
			value = mMaps.get(key);
		}
		return value;
	}
	
	public boolean containsKey(String key) {
		return mMaps.containsKey(key);
	}

	public void deleteKey(String key) {
		mMaps.remove(key);
	}
	
	public void printAllValue() {
		// Iterating a synchronizedMap needs the caller to hold the map's own lock, unlike single
		// get and put calls.
		synchronized (mMaps) {
			for (Map.Entry<String, String> entry : mMaps.entrySet()) {
				Log.d(TAG, String.format("%s -> %s", entry.getKey(), entry.getValue()));
			}
		}
	}
	
	/**
	 * Messages posted here are handled in order on the main thread; callStaticMethod and SDK's
	 * result codes all pass through this queue.
	 */
	public void sendMessage(int what, Bundle bundle) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	public void sendMessageDelayed(int what, Bundle bundle, long delayMillis) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		handler.sendMessageDelayed(msg, delayMillis);
	}
	
	public void sendEmptyMessage(int what) {
		handler.sendEmptyMessage(what);
	}
	
	public void sendEmptyMessageDelayed(int what, long delayMillis) {
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}
	
	/**
	 * Unity receives this on its GameObject named AF_Recieve, calling the method named by function
	 * with msg as the string argument; the spelling must match that object.
	 */
	public static void sendToGame(String function, String msg) {
		UnityPlayer.UnitySendMessage("AF_Recieve", function, msg);
	}
	
	/**
	 * Only posts the key. Lookup and invocation happen later in doCallStaticMethod on the main
	 * thread, so this returns before the SDK method runs. Posts from one thread keep their order,
	 * so an AF_ call made after globalInit is handled after the globalInit registrations.
	 */
	public static void callStaticMethod(String key) {
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		AFSDK.getInstance().sendMessage(CALL_FUN, bundle);
	}
	
	/**
	 * Resolves key to a method name in the map and invokes that public no-argument static method
	 * of SDK with a null receiver. A missing key does nothing. An unknown name, a wrong signature
	 * or an exception thrown inside the method (wrapped in InvocationTargetException) is caught,
	 * logged with the name and not passed on.
	 */
	private void doCallStaticMethod(String key) {
		if (AFSDK.getInstance().containsKey(key)) {
			String method = "";
			try {
				method = AFSDK.getInstance().getValue(key);
				Method jmethod = SDK.class.getDeclaredMethod(method);
				jmethod.invoke(null);
			} catch (Exception e) {
				Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
				e.printStackTrace();
			}
		}
	}
	
	private void doCallDefaultQuitDialog() {
		// Fallback exit prompt: confirming finishes the Activity held in mContext and cancelling
		// just dismisses. It is built from the handler, so it runs on the UI thread.
		AlertDialog.Builder builder = new AlertDialog.Builder((Activity)mContext);
        builder.setTitle("退出");
        builder.setMessage("是否退出游戏？");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = (Activity) mContext;
                        activity.finish();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // -1 is treated as "no resource id", leaving the dialog without an icon.
        int ic = SupportClass.GetIdFromR(mContext, "drawable", "app_icon");
        if (ic != -1) {
        	builder.setIcon(ic);
        }
        AlertDialog dialog = builder.create();
        // Touches outside the dialog don't close it, so the player has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
	
	/**
	 * Expects a line containing unity3d, then a line containing {, then key=value lines up to a
	 * line containing }; any lines before each marker are skipped. Each pair is split at the first
	 * '=' and trimmed, so "Sdk = abc" stores key Sdk with value abc, and "Url=a=b" stores value
	 * "a=b".
	 */
	private void readAppInfo() {
		AssetManager am = mContext.getAssets();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(am.open("AppInfo.properties")));
			String line;
			// 略过无关行
			while (true) {
				line = br.readLine();
				if (line.contains("unity3d")) {
					break;
				}
			}
			while (true) {
				line = br.readLine();
				if (line.contains("{")) {
					break;
				}
			}
			while (true) {
				line = br.readLine();
				if (line.contains("}")) {
					break;
				}
				// With no '=' the index is -1 and substring throws. As with reaching end of file
				// before a marker (readLine returns null), the catch logs it and the pairs read so
				// far stay in the map.
				int index1 = line.indexOf("=");
				String key = line.substring(0, index1);
				String value = line.substring(index1 + 1);
				setValue(key.trim(), value.trim());
			}
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString());
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 将unity3d上下文放在context中
	 * 然后读取保存键值对
	 * 对应 Android_OnCreate
	 */
	public void Android_OnCreate(Context mContext) {
		// The context must be set before readAppInfo opens assets, and the config must be loaded
		// before SDK's androidOnCreate reads values such as Custom_GameName.
		this.mContext = mContext;
		AFSDK.getInstance().readAppInfo();
		// Registered in code rather than read from the file, then invoked directly instead of
		// through the handler. SDK's androidOnCreate, which registers the other lifecycle names,
		// therefore finishes before this returns.
		AFSDK.getInstance().setValue("Fun_Android_On_Create", "androidOnCreate");
		doCallStaticMethod("Fun_Android_On_Create");
	}
	
	/**
	 * 对应 Android_OnStart
	 */
	public void Android_OnStart() {
		// Each lifecycle hook does nothing until an entry exists for its key, either registered by
		// SDK's androidOnCreate or present in the properties.
		doCallStaticMethod("Fun_Android_On_Start");
	}
	
	/**
	 * 对应 Android_OnRestart
	 */
	public void Android_OnRestart() {
		doCallStaticMethod("Fun_Android_On_Restart");
	}
	
	/**
	 * 对应 Android_OnResume
	 */
	public void Android_OnResume() {
		doCallStaticMethod("Fun_Android_On_Resume");
	}
	
	/**
	 * 对应 Android_OnPause
	 */
	public void Android_OnPause() {
		doCallStaticMethod("Fun_Android_On_Pause");
	}
	
	/**
	 * 对应 Android_OnStop
	 */
	public void Android_OnStop() {
		doCallStaticMethod("Fun_Android_On_Stop");
	}
	
	/**
	 * 对应 Android_OnDestroy
	 */
	public void Android_OnDestroy() {
		doCallStaticMethod("Fun_Android_On_Destroy");
	}
	
	/**
	 * 对应 Android_GetFocus
	 */
	public void Android_GetFocus() {
		doCallStaticMethod("Fun_Android_Get_Focus");
	}
	
	/**
	 * 对应 Android_LostFocus
	 */
	public void Android_LostFocus() {
		doCallStaticMethod("Fun_Android_Lost_Focus");
	}
	
	/**
	 * 对应 Android_OnConfigurationChanged
	 */
	public void Android_OnConfigurationChanged() {
		// The method is looked up with no parameters, so SDK must provide a no-argument method
		// under the registered name.
		doCallStaticMethod("Fun_Android_On_Configuration_Changed");
	}
	
	/**
	 * 对应 Android_OnActivityResult
	 */
	public void Android_OnActivityResult(int requestCode, int resultCode, Intent data) {
		// Unlike doCallStaticMethod, this looks the method up with (int, int, Intent) and runs it
		// synchronously on the calling thread, so the registered SDK method must have exactly that
		// parameter list.
		String key = "Fun_Android_On_Activity_Result";
		if (AFSDK.getInstance().containsKey(key)) {
			String method = "";
			try {
				method = AFSDK.getInstance().getValue(key);
				Method jmethod = SDK.class.getDeclaredMethod(method, int.class, int.class, Intent.class);
				jmethod.invoke(null, requestCode, resultCode, data);
			} catch (Exception e) {
				Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 对应 Android_OnNewIntent
	 */
	public void Android_OnNewIntent(Intent intent) {
		// Same pattern, with a single Intent parameter.
		String key = "Fun_Android_On_New_Intent";
		if (AFSDK.getInstance().containsKey(key)) {
			String method = "";
			try {
				method = AFSDK.getInstance().getValue(key);
				Method jmethod = SDK.class.getDeclaredMethod(method, Intent.class);
				jmethod.invoke(null, intent);
			} catch (Exception e) {
				Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * SDK接口调用方法
	 * 
	 * 从Unity端触发调用，所以unity那边会设置函数回调的函数id
	 * 所以全局调用一下。保存这个函数id
	 * 需要在AF_Init前调用
	 */
	public static void globalInit(String platform, int functionID) {
		// Stores Unity's callback id, then derives Channel from the configured Sdk value: Sdk
		// "abc" gives "Android_abc". With no Sdk entry, getValue returns "" and Channel becomes
		// "Android_".
		AFSDK.functionID = functionID;
		AFSDK.getInstance().setValue("Platform", platform);
		String sdk = AFSDK.getInstance().getValue("Sdk");
		AFSDK.getInstance().setValue("Channel", "Android_" + sdk);
		// SDK's globalInit registers the feature method names. It runs later on the main thread,
		// so those Fun_ keys appear only once that message is handled.
		AFSDK.getInstance().setValue("Fun_GlobalInit", "globalInit");
        AFSDK.callStaticMethod("Fun_GlobalInit");
	}
	
	public static void AF_Init() { // 初始化
		AFSDK.callStaticMethod("Fun_Init");
	}
	
	public static void AF_Login() { // 登录
		AFSDK.callStaticMethod("Fun_Login");
	}
	
	public static void AF_SwitchAccount() { // 切换账号
		// Both uids are cleared right away, before the SDK call is even posted, so Unity reading
		// them in the meantime gets empty strings.
		AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
		AFSDK.getInstance().setValue("Game_Used_Uid", "");
		AFSDK.callStaticMethod("Fun_SwitchAccount");
	}
	
	public static void AF_EnterUserCenter() { // 进入用户中心
		AFSDK.callStaticMethod("Fun_EnterUserCenter");
	}
	
	public static void AF_Charge() { // 充值
		AFSDK.callStaticMethod("Fun_Charge");
	}
	
	public static void AF_CheckSessionValid() { // 检查session有效期
		AFSDK.callStaticMethod("Fun_CheckSession");
	}
	
	public static void AF_OnRoleCreate() { // 角色创建完成
		AFSDK.callStaticMethod("Fun_OnRoleCreate");
	}
	
	public static void AF_OnChoosedServer() { //选定服务器
		AFSDK.callStaticMethod("Fun_OnChooseServer");
	}
	
	public static void AF_OnEnterGame() {
		AFSDK.callStaticMethod("Fun_OnEnterGame");
	}

	public static void AF_OnRoleLevelUp() {
		AFSDK.callStaticMethod("Fun_OnRoleLevelUp");
	}
	
	public static void AF_FreshVcoin() {
		AFSDK.callStaticMethod("Fun_RefreshVcoin");
	}
	
	public static void AF_QuitDialog() {
		// getValue returns "" for an absent key, so the built-in dialog is used until a
		// Fun_QuitDialog name is registered or configured.
		String quit_dialog_fun = AFSDK.getInstance().getValue("Fun_QuitDialog");
		if (!TextUtils.isEmpty(quit_dialog_fun)) {
			AFSDK.callStaticMethod("Fun_QuitDialog");
		} else {
			AFSDK.getInstance().sendEmptyMessage(CALL_DEFAULT_QUIT_DIALOG);
		}
	}
	
	/**
	 * Lets Unity write and read the shared map directly; keys and values are plain strings.
	 */
	public static void globalSetValue(String key, String value) {
		AFSDK.getInstance().setValue(key, value);
	}
	
	public static String globalGetValue(String key) {
		return AFSDK.getInstance().getValue(key);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Same as setValue. It names a map entry that doCallStaticMethod later resolves to an SDK
	 * method name.
	 */
	public void registerFunction(String registerName, String functionName) {
		AFSDK.getInstance().setValue(registerName, functionName);
	}
	
	public void ToastMessage(final String message) {
		// Posted to Unity's current Activity UI thread, so it can be called from any thread, but
		// the toast is built with mContext, which Android_OnCreate must have set.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
}
