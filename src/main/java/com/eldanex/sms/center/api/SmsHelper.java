package com.eldanex.sms.center.api;

import com.eldanex.base.util.HttpRequestInfo;
import com.eldanex.base.util.HttpResponseInfo;
import com.eldanex.base.util.HttpUtil;
import com.eldanex.base.util.NameValuePair;
import com.eldanex.sms.center.api.receive.ReceiveSmsListener;
import com.eldanex.sms.center.api.util.AccessUtil;
import com.eldanex.sms.center.api.util.AutoConfigUtil;
import com.eldanex.sms.center.api.util.ReceiveThread;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 短信收发，java sdk <br>
 */
public final class SmsHelper {

	// 系统 logger
	private static Logger logger = LoggerFactory.getLogger(SmsHelper.class);
	/** 默认拉取短信频率，单位毫秒. 1秒*/
	public static final long DEFAULT_RECEIVE_FREQUENCY = 1000L;

	/**
	 * <p>
	 * 发送短信<br>
	 * 不填写操作用户和用户ID。
	 * </p>
	 * 
	 * @param mobile
	 *            手机号码.必填
	 * @param content
	 *            短信内容.必填
	 * @param businessType
	 *            业务类型.必填
	 * 
	 * @return 短信中心返回的内容
	 * @throws Exception
	 *             短信接口调用异常
	 */
	public static String send(String mobile, String content, String businessType) throws Exception {
		// Passing null for both user IDs leaves them out of the request, because addParam skips
		// null or empty values.
		return send(mobile, content, null, null, businessType);
	}

	/**
	 * <p>
	 * 启动监听短信上行接口<br>
	 * 默认监听频率为默认1S。
	 * </p>
	 * @param listener 实现类不能为空
	 */
	public static void registerReceiveListener(ReceiveSmsListener listener){
		registerReceiveListener(listener, DEFAULT_RECEIVE_FREQUENCY);
	}
	/**
	 * <p>
	 * 启动监听短信上行接口<br>
	 * </p>
	 * @param listener 实现类不能为空
	 * @param frequency 监听频率,单位毫秒
	 */
	public static void registerReceiveListener(ReceiveSmsListener listener,long frequency){
		//参数不能为空
		Assert.notNull(listener, "注册上行短信接受的监听实现不允许为空!");
		// Throws if a different listener is already registered, so a JVM can hold only one receive
		// listener.
		ReceiveThread thread = ReceiveThread.getInstance(listener);
		// 后设置的频率为最终频率
		thread.setFrequency(frequency);
		// Calling this again with the same listener only changes the frequency; the thread itself
		// starts once.
		thread.start();
	}

	/**
	 * <p>
	 * 发送短信<br>
	 * </p>
	 * 
	 * @param mobile
	 *            手机号码.必填
	 * @param content
	 *            短信内容.必填
	 * @param operaUserID
	 *            操作用户ID<br>
	 *            当遇到垃圾短信时可根据日志的用户ID来定位责任人。
	 * @param userID
	 *            用户ID<br>
	 *            当遇到垃圾短信时可根据日志的用户ID来定位责任人。
	 * @param businessType
	 *            业务类型.必填
	 * @return 短信中心返回的内容
	 * @throws Exception
	 *             短信接口调用异常
	 */
	public static String send(String mobile, String content, String operaUserID, String userID, String businessType) throws Exception {
		logger.debug("send sms[{},{},{},{},{},{},{}]", new Object[] { mobile, content, operaUserID, userID, businessType });
		// 构造发送请求
		HttpRequestInfo httpRequestInfo = AccessUtil.getOauth1HttpRequest(AutoConfigUtil.getSendUrl(), 
				AutoConfigUtil.getConsumerKey(), AutoConfigUtil.getConsumerSecret(), 
				fillSendUrl(mobile, content, operaUserID, userID, businessType, true)).setTimeout(5000);
		// 执行请求
		HttpResponseInfo response = HttpUtil.request(httpRequestInfo);
		String text = response.getSuccessContent();
		// The consumer secret is logged as a mask, never as its value.
		logger.debug("result is {},  send sms[{},{},{},{},{},{},{}]", new Object[] { text, mobile, content, operaUserID, userID, businessType, AutoConfigUtil.getConsumerKey(), "******" });
		return text;
	}

	/**
	 * <p>
	 * 填充发送短信请求参数，空值不填充
	 * </p>
	 * 
	 * @param mobile
	 *            手机号码
	 * @param content
	 *            短信内容
	 * @param operaUserID
	 *            操作用户ID
	 * @param userID
	 *            用户ID
	 * @param businessType
	 *            业务类型
	 * @param needStatus
	 *            是否需要推送状态
	 * @return 请求参数列表
	 */
	private static ArrayList<NameValuePair<String, String>> fillSendUrl(String mobile, String content, String operaUserID, String userID, String businessType, boolean needStatus) {
		// Each addParam call drops null or empty values, so only the fields that were supplied are
		// sent.
		ArrayList<NameValuePair<String, String>> currentPairs = new ArrayList<NameValuePair<String, String>>();
		AccessUtil.addParam(currentPairs, "mobile", mobile);
		AccessUtil.addParam(currentPairs, "content", content);
		AccessUtil.addParam(currentPairs, "operaUserID", operaUserID);
		AccessUtil.addParam(currentPairs, "userID", userID);
		AccessUtil.addParam(currentPairs, "businessType", businessType);
		// needStatus is always sent, as "true" or "false", because the string is never empty.
		AccessUtil.addParam(currentPairs, "needStatus", needStatus + "");
		return currentPairs;
	}
	
}
