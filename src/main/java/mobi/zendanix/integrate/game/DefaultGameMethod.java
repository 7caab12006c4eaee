/*
 * Base for channel integrations. A subclass supplies the channel-only steps (init, payWithOrder,
 * logout, exit), while this class keeps one shared instance, the listeners, the logged-in account
 * and the channel config read from assets. applicationInit has to run first, since every platform
 * call builds its URL from the config's PLATFORM_URL. loginSuccess, pay and saveRoleInfo each
 * build an ordered form and hand it to request. request posts the form on a new thread and
 * delivers the parsed JSON answer, or null on any failure, back on the main thread. pay always
 * ends in payWithOrder, with a null order when the platform refused or could not be reached.
 */
package mobi.zendanix.integrate.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import mobi.zendanix.integrate.data.OrderInfo;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * 渠道接入基类
 * 	* 各渠道的 GameMethod 继承本类，只实现渠道自己才能完成的部分
 * 	* 登录校验、下单和角色数据上传经平台服务器完成：HTTP 表单提交，应答为 JSON
 * 	  {"code":0,"msg":"...","data":{...}}，code 非 0 表示拒绝
 */
public abstract class DefaultGameMethod {

	private static final String TAG = "GameMethod";

	// 渠道配置文件（assets），含渠道参数和平台服务器地址 PLATFORM_URL
	private static final String CHANNEL_CONFIG = "channel_config.json";

	/**
	 * Static and unset here, so getInstance() gives null until a subclass assigns it.
	 */
	protected static DefaultGameMethod instance = null;

	/**
	 * Static, so setDebug switches debug logging for every instance at once; it is off by default.
	 */
	private static boolean isDebug = false;

	/**
	 * Starts empty, so if applicationInit fails or never runs, post's getString("PLATFORM_URL")
	 * throws and every platform request answers null.
	 */
	protected JSONObject channelConfig = new JSONObject();

	protected GameSDKInitListener initListener;
	protected GameSDKLoginListener loginListener;
	protected GameSDKLogoutListener logoutListener;
	protected GameSDKPaymentListener payListener;
	protected GameSDKExitListener exitListener;

	/**
	 * Set by onCreate before init runs, so a subclass's init can already use it.
	 */
	protected Activity currentActivity;

	private String gameName;
	// initChannel 时保存，上传角色数据时使用
	private String channelAppId;
	// 平台校验登录后返回的账号，未登录或已重置时为 null
	private String userId;

	/**
	 * Bound to the main looper, so request can hand answers back to the UI thread from its worker
	 * threads.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 返回启动时由渠道 GameMethod.getInstance(context) 创建的实例
	 */
	public static DefaultGameMethod getInstance() {
		return instance;
	}

	public static void setScreentOrient(int orient) {
		Constants.SCREENT_ORIENT = orient;
	}

	public static void setDebug(boolean debug) {
		isDebug = debug;
	}

	protected void debug(String message) {
		if (isDebug) {
			Log.d(TAG, message);
		}
	}

	public abstract String getChannelLabel();

	public abstract String getVersion();

	protected abstract void init(Activity activity);

	/**
	 * Called on the main thread from pay; order is null when the platform refused the order or
	 * could not be reached, so an implementation has to handle that case.
	 */
	protected abstract void payWithOrder(Activity activity, PayInfo payInfo, OrderInfo order);

	public abstract void logout(Activity activity);

	public abstract void exit(Activity activity);

	/**
	 * 在 Application.onCreate 中调用，读取渠道配置
	 */
	public void applicationInit(Context context) {
		try {
			InputStream in = context.getAssets().open(CHANNEL_CONFIG);
			// The \A delimiter makes next() return the whole stream as one token; an empty file
			// throws there, and the catch logs it and leaves channelConfig as it was.
			channelConfig = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString());
			e.printStackTrace();
		}
	}

	public void setGameSDKInitListener(GameSDKInitListener listener) {
		initListener = listener;
	}

	public void setGameSDKLoginListener(GameSDKLoginListener listener) {
		loginListener = listener;
	}

	public void setGameSDKLogoutListener(GameSDKLogoutListener listener) {
		logoutListener = listener;
	}

	public void setGameSDKPaymentListener(GameSDKPaymentListener listener) {
		payListener = listener;
	}

	public void setGameSDKExitListener(GameSDKExitListener listener) {
		exitListener = listener;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGameName() {
		return gameName;
	}

	public void onCreate(Activity activity) {
		currentActivity = activity;
		init(activity);
	}

	protected void initChannel(Activity activity, String appId) {
		// Kept for saveRoleInfo; until this runs, app_id is sent as an empty value, because post
		// writes null values as empty strings.
		channelAppId = appId;
	}

	// 以下生命周期和界面入口由渠道按需覆盖，默认不做任何事
	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onNewIntent(Activity activity, Intent intent) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
	}

	public void login(Activity activity) {
	}

	public void showFloatButton(Activity activity, boolean showDefaultFloatButton) {
	}

	/**
	 * 渠道登录成功后调用：由平台服务器校验登录并给出账号，结果在主线程通知 loginListener
	 */
	public void loginSuccess(Activity activity, String appId, String uid, String token, String ext) {
		// LinkedHashMap keeps insertion order, so the form fields go out in the order they are put
		// here.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("channel", getChannelLabel());
		params.put("app_id", appId);
		params.put("uid", uid);
		params.put("token", token);
		params.put("ext", ext);
		request("/login/check", params, new PlatformCallback() {
			@Override
			public void onAnswer(JSONObject answer) {
				// isAccepted is false for null, so a missing answer falls through to the null
				// branch below instead of being read.
				if (isAccepted(answer)) {
					// optString gives an empty string when data has no account, and checkLogin
					// counts that as logged in because it only tests for null.
					userId = answer.optJSONObject("data").optString("account");
					UserInfo userInfo = new UserInfo();
					userInfo.setLoginAccount(userId);
					// loginListener has to be set before loginSuccess runs; request calls back
					// here on the main thread.
					loginListener.onLoginSuccess(userInfo);
				} else if (answer == null) {
					loginListener.onLoginFailed(-1, "platform server not reached");
				} else {
					// An answer without code is refused, because isAccepted reads it as -1, yet
					// optInt("code") here defaults to 0: {"msg":"no"} reports onLoginFailed(0,
					// "no").
					loginListener.onLoginFailed(answer.optInt("code"), answer.optString("msg"));
				}
			}
		});
	}

	public boolean checkLogin(Activity activity) {
		// True from an accepted login until resetLoginState; a refused or failed login leaves any
		// earlier account in place.
		return userId != null;
	}

	public String getUserId() {
		return userId;
	}

	public void resetLoginState() {
		userId = null;
	}

	/**
	 * 向平台服务器下单，然后在主线程交给渠道支付；下单被拒或服务器不可达时 order 为 null
	 */
	public void pay(final Activity activity, final PayInfo payInfo) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("app_id", payInfo.getAppId());
		params.put("user_id", payInfo.getUserId());
		params.put("cp_order_id", payInfo.getCpOrderId());
		// String.valueOf writes the ints as decimal text, so 6 becomes "6"; is_change below
		// becomes "true" or "false".
		params.put("total_fee", String.valueOf(payInfo.getTotalFee()));
		params.put("ratio", String.valueOf(payInfo.getRatio()));
		params.put("coin_name", payInfo.getCoinName());
		params.put("game_server_id", String.valueOf(payInfo.getGameServerId()));
		params.put("is_change", String.valueOf(payInfo.getIsChange()));
		params.put("callback_url", payInfo.getCallBackUrl());
		request("/order/create", params, new PlatformCallback() {
			@Override
			public void onAnswer(JSONObject answer) {
				OrderInfo order = null;
				if (isAccepted(answer)) {
					order = new OrderInfo();
					order.setOrderId(answer.optJSONObject("data").optString("order_id"));
				}
				// Runs on both outcomes, so reporting a failed order to the player falls to the
				// channel subclass.
				payWithOrder(activity, payInfo, order);
			}
		});
	}

	/**
	 * 上传角色信息到平台服务器
	 */
	public void saveRoleInfo(Activity activity, RoleInfo roleInfo) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("app_id", channelAppId);
		params.put("vip", roleInfo.getVip());
		params.put("level", roleInfo.getLevel());
		params.put("role_name", roleInfo.getRoleName());
		params.put("role_id", roleInfo.getRoleId());
		params.put("area", roleInfo.getArea());
		params.put("area_id", roleInfo.getAreaId());
		params.put("sociaty", roleInfo.getSociaty());
		params.put("ext_info", roleInfo.getExtInfo());
		request("/role/save", params, new PlatformCallback() {
			@Override
			public void onAnswer(JSONObject answer) {
				// post has already logged the answer; nothing waits on it
			}
		});
	}

	private interface PlatformCallback {
		// answer 为 null 表示服务器不可达或应答无法解析
		void onAnswer(JSONObject answer);
	}

	private static boolean isAccepted(JSONObject answer) {
		// optInt also reads numeric strings and defaults to -1 here: {"code":0} and {"code":"0"}
		// pass, while {"code":1} and {} do not.
		return answer != null && answer.optInt("code", -1) == 0;
	}

	/**
	 * 在后台线程提交表单，应答回到主线程
	 */
	private void request(final String path, final Map<String, String> params, final PlatformCallback callback) {
		// Each request gets its own thread, so two requests in flight may answer in either order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject answer = post(path, params);
				// Answers go back through mainHandler, so listeners and payWithOrder always run on
				// the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onAnswer(answer);
					}
				});
			}
		}).start();
	}

	private JSONObject post(String path, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Null values become empty, so {channel=qihoo, ext=null} gives channel=qihoo&ext=.
				// Only values are URL-encoded: "a b&c" is sent as a+b%26c, and keys are written as
				// they are.
				String value = entry.getValue() == null ? "" : entry.getValue();
				form.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			// PLATFORM_URL is prefixed to the path with nothing added between them; a config
			// without it throws here and the request answers null.
			conn = (HttpURLConnection) new URL(channelConfig.getString("PLATFORM_URL") + path).openConnection();
			// Allows at most 5 s to connect and 10 s per read; past either limit the call throws
			// and answers null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here on an HTTP error status, so a 4xx or 5xx reply also
			// answers null.
			InputStream in = conn.getInputStream();
			// An empty body makes next() throw, and a body that is not a JSON object makes the
			// constructor throw; both answer null.
			JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			// Only the answer is logged, and only in debug mode; the form, which may hold a login
			// token, is never written to the log here.
			debug(path + " -> " + answer);
			return answer;
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString() + ", path = " + path);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
