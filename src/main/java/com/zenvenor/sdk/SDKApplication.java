/*
 * Application start-up hook that loads the channel config once, before any activity, so later
 * platform requests can read PLATFORM_URL.
 */
package com.zenvenor.sdk;

import android.app.Application;

import mobi.zendanix.integrate.game.method.GameMethod;

/**
 * 游戏的 Application：在 SDK 调用 GameMethod.getInstance() 之前创建渠道 GameMethod 并读取渠道配置
 */
public class SDKApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		GameMethod.getInstance(this).applicationInit(this);
	}

}
