/*
 * Two-outcome callback for exit requests, each with a code and message.
 */
package mobi.zendanix.integrate.game;

public interface GameSDKExitListener {
	void onExit(int code, String message);

	void onCancel(int code, String message);
}
