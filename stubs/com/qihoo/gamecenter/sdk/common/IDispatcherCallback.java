package com.qihoo.gamecenter.sdk.common;

/**
 * Stand-in for the 360 game SDK's result callback: the SDK's screens hand their JSON answer here.
 */
public interface IDispatcherCallback {
	void onFinished(String data);
}
