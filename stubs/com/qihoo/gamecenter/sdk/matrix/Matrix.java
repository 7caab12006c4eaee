package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

/**
 * Stand-in for the 360 game SDK's Matrix (its sign-in and billing screens are not part of this
 * build). It opens no screen: it keeps the last request and its callback, so that the player's
 * answer (the JSON the real screen returns) can be handed back with answer(). A payment
 * (function_code 1025) is answered at once as unpaid, unless answerNextPay set the next answer.
 */
public class Matrix {

	public static final String UNPAID = "{\"error_code\":1,\"error_msg\":\"unpaid\"}";

	public static boolean initialized = false;
	public static Intent lastIntent;
	public static IDispatcherCallback lastCallback;

	private static String nextPayAnswer;

	public static void init(Activity activity) {
		initialized = true;
	}

	public static void destroy(Activity activity) {
		initialized = false;
	}

	public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
		invokeActivity(activity, intent, callback);
	}

	public static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
		lastIntent = intent;
		lastCallback = callback;
		// Unlike the 360 SDK, which opens its payment screen and answers when the player finishes,
		// this stub answers payments at once and opens nothing.
		if (intent.getIntExtra("function_code", 0) == 1025) {
			String answer = nextPayAnswer != null ? nextPayAnswer : UNPAID;
			nextPayAnswer = null;
			callback.onFinished(answer);
		}
	}

	// the player's answer to the last request
	public static void answer(String json) {
		lastCallback.onFinished(json);
	}

	// only a test's own call sets this; it holds for the next payment alone
	public static void answerNextPay(String json) {
		nextPayAnswer = json;
	}

}
