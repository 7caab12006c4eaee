/*
 * Plain holder for the game's payment request. DefaultGameMethod.pay copies every field into the
 * /order/create form under snake_case keys, turning the ints and the boolean into text with
 * String.valueOf.
 */
package mobi.zendanix.integrate.game;

/**
 * 支付信息
 * 
 */
public class PayInfo {
	private String appId; // 渠道应用ID
	/**
	 * Sent as user_id; a null here becomes an empty value, since post writes null values as empty
	 * strings.
	 */
	private String userId; // 平台账号
	private String cpOrderId; // 游戏订单号
	private int totalFee; // 金额(元)
	private int ratio; // 兑换比例
	private String coinName; // 游戏币名称
	/**
	 * The int fields default to 0 when unset, so an unset server id is sent as "0".
	 */
	private int gameServerId; // 区服ID
	/**
	 * Sent as is_change with the text "true" or "false".
	 */
	private boolean isChange; // 是否兑换游戏币
	private String callBackUrl; // 支付回调地址

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCpOrderId() {
		return cpOrderId;
	}

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public int getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(int totalFee) {
		this.totalFee = totalFee;
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public String getCoinName() {
		return coinName;
	}

	public void setCoinName(String coinName) {
		this.coinName = coinName;
	}

	public int getGameServerId() {
		return gameServerId;
	}

	public void setGameServerId(int gameServerId) {
		this.gameServerId = gameServerId;
	}

	public boolean getIsChange() {
		return isChange;
	}

	public void setIsChange(boolean isChange) {
		this.isChange = isChange;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

}
