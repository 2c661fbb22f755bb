package com.eldanex.sms.center.api.receive;

/**
 * 短信上行监听方法。<br>
 * 需要将实现该类的类注册.具体可参见{@link com.eldanex.sms.center.api.SmsHelper}
 * 
 * @see com.eldanex.sms.center.api.SmsHelper
 */
public interface ReceiveSmsListener {
	/**
	 * <p>
	 * 上行短信接受处理。<br>
	 * </p>
	 * @param result 短信中心返回的内容
	 */
	void onReceive(String result);

	/**
	 * <p>
	 * 获取上一次的maxId
	 * </p>
	 * @return 返回maxId
	 */
	long getMaxId();
}
