/*
 * Resolves resource ids by name at run time within the app's own package.
 */
package com.zenvenor.library;

import android.content.Context;

public class SupportClass {

	/**
	 * 按类型和名称在应用包里查找资源 id，没有时返回 -1
	 */
	public static int GetIdFromR(Context context, String type, String name) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id == 0 ? -1 : id;
	}

}
