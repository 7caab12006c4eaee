/*
 * Carries the platform order id from /order/create on to payWithOrder.
 */
package mobi.zendanix.integrate.data;

/**
 * 平台订单信息
 * 
 */
public class OrderInfo {
	private String orderId; // 平台订单号

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

}
