/*
 * Login result callback; DefaultGameMethod.loginSuccess calls success or failure on the main
 * thread.
 */
package mobi.zendanix.integrate.game;

public interface GameSDKLoginListener {
	void onLoginSuccess(UserInfo userInfo);

	void onLoginFailed(int error, String message);

	void onLoginCancel();
}
