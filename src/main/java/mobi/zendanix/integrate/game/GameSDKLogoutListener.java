/*
 * Result callback for channel logout: success, or failure with a code and message.
 */
package mobi.zendanix.integrate.game;

public interface GameSDKLogoutListener {
	void onLogoutSuccess();

	void onLogoutFailed(int error, String message);
}
