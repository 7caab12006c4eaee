package com.unity3d.player;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not part of this build). It holds the game's
 * activity and, for each message sent to a Unity object, prints it and keeps it by method name.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	// method name -> the last message sent to it
	public static final Map<String, String> received = new HashMap<String, String>();

	/**
	 * Only prints and records the message; Unity delivers it to the named object.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("Unity <- " + gameObject + "." + method + "(\"" + message + "\")");
		received.put(method, message);
	}

}
