/*
 * Callback for channel SDK start-up; a failure carries an error code and message.
 */
package mobi.zendanix.integrate.game;

public interface GameSDKInitListener {
	void onInitSuccess();

	void onInitFailed(int error, String message);
}
