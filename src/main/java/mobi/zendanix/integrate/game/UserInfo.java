/*
 * Carries the account the platform server returned on login to
 * GameSDKLoginListener.onLoginSuccess.
 */
package mobi.zendanix.integrate.game;

/**
 * 用户信息
 * 
 */
public class UserInfo {
	private String loginAccount; // 平台账号

	public String getLoginAccount() {
		return loginAccount;
	}

	public void setLoginAccount(String loginAccount) {
		this.loginAccount = loginAccount;
	}

}
