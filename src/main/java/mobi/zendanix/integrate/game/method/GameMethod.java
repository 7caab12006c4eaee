/*
 * Adapts the shared game-channel interface to the Qihoo game center SDK by turning each call into
 * an Intent for ContainerActivity that carries a function_code, then handing it to Matrix with a
 * callback. applicationInit must run first, since it copies the app id, key and private key from
 * channelConfig into static fields that init and pay read. The login, logout, pay and exit
 * callbacks parse the SDK's JSON reply and pass the outcome to the inherited listeners. The static
 * accessTokenValid and qtValid flags link the pay steps: the pay callback clears them on token
 * error codes, and doPay refuses to start while either is false.
 */
package mobi.zendanix.integrate.game.method;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import mobi.zendanix.integrate.data.OrderInfo;
import mobi.zendanix.integrate.game.Constants;
import mobi.zendanix.integrate.game.DefaultGameMethod;
import mobi.zendanix.integrate.game.PayInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMethod extends DefaultGameMethod {
	/**
	 * Static, so the values read in applicationInit reach every later call, including pay, which
	 * stamps appId onto each PayInfo.
	 */
	private static String appId="";
	private static String appKey="";
	private static String privateKey="";
	private static boolean isInitialized = false;
	/**
	 * Both start true; in this file only the pay callback sets them back to true, after codes 0,
	 * 1, -1 or -2, while codes 4009911 and 4010201 clear them.
	 */
	protected static boolean accessTokenValid = true;
	protected static boolean qtValid = true;
	
	@Override
	public String getChannelLabel() {
		return "qihoo";
	}
	

	private GameMethod(Context context) {
		super();
	}
	
	/**
	 * Lazy singleton kept in the inherited instance field; the first caller creates it, and later
	 * calls return that object whatever activity or context they pass.
	 */
	public static DefaultGameMethod getInstance(Activity activity){
		if(instance == null)
			instance = new GameMethod(activity);
		return instance;
	}
	
	public static DefaultGameMethod getInstance(Context context){
		if(instance == null)
			instance = new GameMethod(context);
		return instance;
	}

	@Override
	public void pay(Activity activity, PayInfo payInfo) {
		// Overwrites any app id already on payInfo before the parent pay flow runs.
		payInfo.setAppId(appId);
		super.pay(activity, payInfo);
	}

	@Override
	public String getVersion() {
		return "1.3.2";
	}
	
	@Override
	public void applicationInit(Context context){
		super.applicationInit(context);
		// The three reads share one try block, so a missing key throws JSONException and leaves
		// that field and the ones after it at their previous values, which are empty strings on
		// first run.
		try {
			appId=channelConfig.getString("QHOPENSDK_APPID");
			appKey=channelConfig.getString("QHOPENSDK_APPKEY");
			privateKey=channelConfig.getString("QHOPENSDK_PRIVATEKEY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void init(Activity activity) {
		// initChannel gets the app id, so applicationInit has to have run first; success is
		// reported right after Matrix.init returns, with no result check.
		initChannel(activity, appId);
		initSdk(activity);
	}
	//SDK初始化
	private void initSdk(Activity activity) {
		Matrix.init(activity);
		initListener.onInitSuccess();
	}
	//登录
	private void startLogin(Activity activity) {
		// Orientation comes from the global Constants.SCREENT_ORIENT setting, not from the
		// activity's current configuration.
		boolean isLandScape = (Configuration.ORIENTATION_LANDSCAPE == Constants.SCREENT_ORIENT);
		startLoginActivity(activity, isLandScape);
	}
	protected void startLoginActivity(Activity activity, boolean isLandScape) {
		//保存Activity
		currentActivity = activity;
		Intent it = createLoginIntent(activity, isLandScape);
		Matrix.execute(activity, it, loginCallback);
	}
	//登录Intent
	private Intent createLoginIntent(Activity activity, boolean isLandScape) {
		Intent it = new Intent(activity, ContainerActivity.class);
		it.putExtra("screen_orientation", isLandScape);
		// Function code 257 is what this login path sends; the alternate path in
		// createInvokeLoginIntent sends 258.
		it.putExtra("function_code", 257);
		return it;
	}
	//判断登录是否被取消
	private boolean isLoginCancelled(String resultJson){
         try{
			JSONObject json = new JSONObject(resultJson);
			// A reply without errno defaults to -1 and is also treated as a cancel; a reply that
			// isn't valid JSON is not a cancel and falls through to token parsing.
			int errno = json.optInt("errno", -1);
			if(-1==errno){
				loginListener.onLoginCancel();
				return true;
			}
		}catch(Exception e){
			
		}
		return false;
	}
	//登录获取的accessToken
	protected String accessToken = null;
	//解析accessToken
	private String parseAccessToken(String data){
		String token = null;
		try {
			JSONObject json = new JSONObject(data);
			// Expects a data object holding access_token; a missing level or non-JSON input is
			// caught and yields null, which the callback reports as login failure -2.
			JSONObject joData = json.getJSONObject("data");
			token = joData.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}
	//登录回调
	private IDispatcherCallback loginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			if(isLoginCancelled(data)) {
				return;
			}
			debug("mLoginCallback, login result received");
	        accessToken = parseAccessToken(data);
			if (TextUtils.isEmpty(accessToken)) {
				loginListener.onLoginFailed(-2, "get access_token failed!");
				return;
			}
			// loginSuccess runs only when an activity was saved; showFloatButton below is called
			// in either case.
			if(currentActivity != null){
				loginSuccess(currentActivity, appId,"",accessToken, "");
			}
			showFloatButton(currentActivity, true);
		}
		
	};
	
	protected boolean loggedIn;
	
	//执行注销
	private void performLogout(Activity activity){
		invokeLogout(activity);
	}
	//注销Intent
	private Intent createLogoutIntent(){
		Intent it = new Intent();
		it.putExtra("function_code", 265);
		return it;
	}
	//执行注销回调
	protected void invokeLogout(Activity activity){
		Intent intent = createLogoutIntent();
		IDispatcherCallback callback = new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				debug(data);
				// The login state is reset for any reply, since data is only logged and not
				// checked.
				resetLoginState();
				logoutListener.onLogoutSuccess();
					
			}
		};
		Matrix.execute(activity, intent, callback);
	}
	//另一登录入口
	protected void invokeLoginActivity(Activity activity, boolean isLandScape) {
		Intent it = createInvokeLoginIntent(activity, isLandScape);
		Matrix.invokeActivity(activity, it, altLoginCallback);
	}
	//登录回调Intent
	private Intent createInvokeLoginIntent(Activity activity, boolean isLandScape) {
		Intent it = new Intent(activity, ContainerActivity.class);
		it.putExtra("screen_orientation", isLandScape);
		it.putExtra("function_code", 258);
		return it;
	}

	//悬浮按钮，空实现
	private void toggleFloatButton(Activity activity, boolean isShow){
	}
	
	//显示默认悬浮按钮
	private void showDefaultFloatButton(Activity activity){
		toggleFloatButton(activity, true);
	}

	@Override
	public void showFloatButton(Activity activity, boolean showDefaultFloatButton) {
		super.showFloatButton(activity, showDefaultFloatButton);
		toggleFloatButton(activity,showDefaultFloatButton);
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		// Matrix.destroy runs after the parent cleanup on every activity destroy.
		super.onDestroy(activity);
		Matrix.destroy(activity);		
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
	}

	@Override
	public void onPause(Activity activity) {
		super.onPause(activity);
	}

	@Override
	public void onRestart(Activity activity) {
		super.onRestart(activity);
	}

	@Override
	public void onConfigurationChanged(Activity activity,
			Configuration newConfig) {
		super.onConfigurationChanged(activity, newConfig);
		// Re-shows the float button after each configuration change; this only reaches the
		// parent's version, since toggleFloatButton has an empty body.
		showFloatButton(activity, true);
	}

	@Override
	public void login(Activity activity) {
		super.login(activity);
		// Parent login runs first, then the SDK login activity starts.
		startLogin(activity);
	}

	@Override
	protected void payWithOrder(Activity activity, PayInfo payData, OrderInfo order) {
		doPay(activity, payData, order);
	}
	
	//支付
	private boolean isPaying=false;
	private void doPay(Activity activity, PayInfo payInfo, OrderInfo orderInfo) {
		currentActivity = activity;
		// Nothing is done here when checkLogin returns false.
		if (checkLogin(activity)) {
			if (!accessTokenValid) {
				// The 0 duration is Toast.LENGTH_SHORT; returning here means no pay screen opens
				// and the pay listener is not called.
				Toast.makeText(activity, "AccessToken已失效，请重新登录", 0).show();
				return;
			}
			if (!qtValid) {

				Toast.makeText(activity, "QT已失效，请重新登录", 0).show();
				return;
			}
			if (payInfo == null || orderInfo == null) {
				debug("获取订单失败");
				Toast.makeText(activity, "获取订单失败", 0).show();
				return;
			}
			// A null order id is sent as an empty string, so the app_order_id extra is never null.
			payInfo.setCpOrderId(orderInfo.getOrderId() != null ? orderInfo.getOrderId()
					: "");
			QihooPayInfo qpay = buildPayInfoWithFee(payInfo);
			boolean isLandScape = Configuration.ORIENTATION_LANDSCAPE == Constants.SCREENT_ORIENT;
			Intent intent = createPayIntent(activity, isLandScape, qpay);
			intent.putExtra("function_code", 1025);
			Matrix.invokeActivity(activity, intent, mPayCallback);
		}
	}

	//构建支付信息
	private QihooPayInfo buildPayInfo(PayInfo payInfo,String moneyAmount){
		String qihooUserId = getUserId();
		QihooPayInfo qpay = new QihooPayInfo();
		qpay.setQihooUserId(qihooUserId);
		qpay.setMoneyAmount(moneyAmount);
		qpay.setExchangeRate(payInfo.getRatio() + "");
		qpay.setProductName(payInfo.getCoinName());
		// Product id, user name and both ext fields are fixed literals; only the amount, rate,
		// product name, notify URI, user ids and order id come from the request.
		qpay.setProductId("100");
		qpay.setNotifyUri(payInfo.getCallBackUrl());
		qpay.setAppName(getGameName());
		qpay.setAppUserName("无名");
		qpay.setAppUserId(payInfo.getUserId());
		qpay.setAppExt1("abc");
		qpay.setAppExt2("xyz");
		qpay.setAppOrderId(payInfo.getCpOrderId());
		return qpay;
	}
	//构建支付信息(费用)
	protected QihooPayInfo buildPayInfoWithFee(PayInfo payInfo){
		boolean isFixed = true;
		QihooPayInfo qpay = null;
		if(isFixed){
			// isFixed is always true, so the amount is set here: a total fee of 6 gives 6*100 =
			// 600 in string form, and a fee below 1 sends "0".
			if(payInfo.getTotalFee()>=1){
				qpay = buildPayInfo(payInfo,""+payInfo.getTotalFee()*100);
			}else{
				qpay = buildPayInfo(payInfo,"0");
			}
		}else{
			qpay = buildPayInfo(payInfo,"0");
		}
		return qpay;
	}
	
	//支付回调
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			debug("mPayCallback, data is :" + data);
			// An empty reply returns before parsing, so no listener is called.
			if (TextUtils.isEmpty(data)) {
				return;
			}
			boolean isCallbackParseOk = false;
			try {
				JSONObject json = new JSONObject(data);
				// optInt gives 0 when error_code is absent, so a reply without it is reported as
				// success.
				int errorCode = json.optInt("error_code");
				isCallbackParseOk = true;
				switch (errorCode) {
					case 0:
					case 1:
					case -1:
					// Code -2 only restores both flags; no listener method is called for it.
					case -2:
					accessTokenValid = true;
					qtValid = true;
					String error_msg = json.optString("error_msg");
					if (errorCode == 0) {
						payListener.onPaySuccess();
					} else if(-1==errorCode){
						payListener.onPayCancel();
					}else if(1==errorCode) {
						payListener.onPayFailed(errorCode, error_msg);
					}
			        break;
					// Codes 4009911 and 4010201 only clear a flag and show a toast; the pay
					// listener gets no callback.
					case 4009911:
					qtValid = false;
					if (currentActivity != null) {
						Toast.makeText(currentActivity, "QT已失效，请重新登录", 0).show();
					}
					break;
					case 4010201:
					accessTokenValid = false;
					if (currentActivity != null) {
						Toast.makeText(currentActivity, "AccessToken已失效，请重新登录", 0).show();
					}
					break;
					default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// isCallbackParseOk is false only when new JSONObject threw, since optInt and
			// optString don't throw.
			if(!isCallbackParseOk){
				debug("接口返回数据格式错误");
			}
		}
	};
	//支付Intent
	protected Intent createPayIntent(Activity activity, boolean isLandScape, QihooPayInfo qpay) {
		Bundle bundle = new Bundle();// 横竖屏设置
		// Each QihooPayInfo field maps to one bundle key; doPay puts the same function_code 1025
		// again after this returns.
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("qihoo_user_id", qpay.getQihooUserId());
		bundle.putString("amount", qpay.getMoneyAmount());
		bundle.putString("exchange_rate", qpay.getExchangeRate());
		bundle.putString("product_name", qpay.getProductName());
		bundle.putString("product_id", qpay.getProductId());
		bundle.putString("notify_uri", qpay.getNotifyUri());
		bundle.putString("app_name", qpay.getAppName());
		bundle.putString("app_user_name", qpay.getAppUserName());
		bundle.putString("app_user_id", qpay.getAppUserId());
		bundle.putString("app_ext_1", qpay.getAppExt1());
		bundle.putString("app_ext_2", qpay.getAppExt2());
		bundle.putString("app_order_id", qpay.getAppOrderId());
		bundle.putInt("function_code", 1025);
		
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	
	@Override
	public void logout(Activity activity) {
		performLogout(activity);
	}
	//登录回调
	private IDispatcherCallback altLoginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
   			if(isLoginCancelled(data)) {
				return;
			}
   			debug("mLoginCallback, login result received");
	        accessToken = parseAccessToken(data);
			if (TextUtils.isEmpty(accessToken)) {
				loginListener.onLoginFailed(-2, "get access_token failed!");
				return;
			}
			if(currentActivity != null){
				loginSuccess(currentActivity, appId,"",accessToken, "");
			}
			
			showFloatButton(currentActivity, true);
		}
   		
   	};
   	//退出回调
	private IDispatcherCallback exitCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			try {
				JSONObject json = new JSONObject(data);
				// Button 0 means cancel; any other value, including -1 when which is missing,
				// resets login and exits.
				int which = json.optInt("which", -1);
				String label = json.optString("label");
				debug("按钮标识which：" + which + "，按钮描述label:" + label);
				
				switch (which) {
				case 0:
					debug("退出取消");
					if(exitListener != null)
						exitListener.onCancel(1,"cancel");
					break;
				default:
					debug("确定退出");
					resetLoginState();
					if(exitListener != null)
						exitListener.onExit(0,"exit");
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	//退出对话框
	protected void invokeExit(Activity activity, boolean isLandScape) {
		Bundle bundle = new Bundle();// 横竖屏设置
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 2050);
		bundle.putString("ui_background_pictrue","");
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(activity, intent, exitCallback);
	}
	
	@Override
	public void exit(Activity activity) {
		// Uses the same global orientation setting as login and pay, and exitCallback decides
		// whether to quit.
		boolean isLandScape = (Configuration.ORIENTATION_LANDSCAPE == Constants.SCREENT_ORIENT);
		invokeExit(activity, isLandScape);
	}

}
