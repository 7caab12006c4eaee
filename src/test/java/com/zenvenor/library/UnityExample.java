/*
 * Prints one full session as Unity would run it: start, login with a fixed token, session check, a
 * 600 charge, role upload and quit through 360's exit screen. Messages to Unity appear on stdout
 * through the UnityPlayer stub; the charge's toast and whether the activity is finishing are
 * printed here.
 */
package com.zenvenor.library;

import static com.zenvenor.library.UnityHost.idle;
import static com.zenvenor.library.UnityHost.waitFor;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import mobi.zendanix.platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: Unity's calls, one after another, printing what Unity receives and each toast.
 * Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void playAsUnity() throws Exception {
		Activity activity = UnityHost.start();
		AFSDK.AF_Login();
		idle();
		System.out.println("360 login screen asked for; the player signs in");
		Matrix.answer("{\"errno\":0,\"data\":{\"access_token\":\"example-token\"}}");
		waitFor(() -> UnityPlayer.received.containsKey("U3D_LoginResult"));
		AFSDK.AF_CheckSessionValid();
		idle();
		AFSDK.globalSetValue("Game_Charge_Money", "600");
		AFSDK.globalSetValue("Game_Charge_Cpid", "cp-0001");
		AFSDK.globalSetValue("Game_Server_Id", "1");
		AFSDK.AF_Charge();
		// The Matrix stub answers the payment as unpaid at once, so the charge ends in a toast;
		// waitFor also covers the platform order made on a background thread.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		AFSDK.globalSetValue("Game_Role_Name", "Hero");
		AFSDK.globalSetValue("Game_Role_Level", "12");
		AFSDK.globalSetValue("Game_Server_Name", "S1");
		AFSDK.AF_OnEnterGame();
		// The role upload runs on its own thread, so the session waits until the server has
		// recorded it before quitting.
		waitFor(() -> PlatformServer.received.containsKey("/role/save"));
		AFSDK.AF_QuitDialog();
		idle();
		System.out.println("360 exit screen asked for; the player confirms");
		// which 2 is the answer that finishes the activity, as quitThrough360 checks.
		Matrix.answer("{\"which\":2,\"label\":\"exit\"}");
		System.out.println("activity finishing: " + activity.isFinishing());
	}

}
