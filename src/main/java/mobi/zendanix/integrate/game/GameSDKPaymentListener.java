/*
 * Payment result callback with three outcomes: success, failure with a code and message, and
 * cancel.
 */
package mobi.zendanix.integrate.game;

public interface GameSDKPaymentListener {
	void onPaySuccess();

	void onPayFailed(int error, String message);

	void onPayCancel();
}
