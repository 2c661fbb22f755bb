/*
 * Polls the SMS center for upstream messages on one background thread shared by the whole process,
 * and hands each raw response to a single registered listener. Callers get the instance with
 * getInstance, set the frequency, then call start. The frequency is read before every sleep, so a
 * later setFrequency applies from the next cycle. Each poll asks for messages after the listener's
 * getMaxId, so the listener must advance that id itself, or the same id is requested again.
 */
package com.eldanex.sms.center.api.util;

import com.eldanex.base.util.HttpRequestInfo;
import com.eldanex.base.util.HttpResponseInfo;
import com.eldanex.base.util.HttpUtil;
import com.eldanex.base.util.NameValuePair;
import com.eldanex.sms.center.api.receive.ReceiveSmsListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行监听线程,用于定时监听短信上行情况。
 */
public class ReceiveThread extends Thread {

	// 系统 logger
	private static Logger logger = LoggerFactory.getLogger(ReceiveThread.class);
	/** 回调监听 */
	private ReceiveSmsListener listener;
	/** 监听频率，单位毫秒 */
	private AtomicLong frequency = new AtomicLong();
	/** 单例保持上行 */
	private static ReceiveThread singleton = new ReceiveThread();
	/** 线程是否已启动，默认为否 */
	private AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * 单例ReceiveThread获取。<br>
	 * 并在该方法设置回调监听
	 * 
	 * @param listener
	 *            回调监听，不能为空
	 * @return ReceiveThread
	 */
	public static synchronized ReceiveThread getInstance(ReceiveSmsListener listener) {
		//监听不为空
		if (listener == null) {
			throw new NullPointerException("ReceiveThread.getInstance(ReceiveSmsListener listener) can't pass an empty parameter");
		}

		//如果已有的监听器与当前监听器不同，抛出异常。
		if (singleton.listener != null && singleton.listener != listener) {
			// Passing the already bound listener again is allowed and returns the same instance;
			// only a different object is refused.
			throw new RuntimeException("Existing listening " + listener.getClass().getName());
		}
		singleton.listener = listener;
		return singleton;
	}

	/**
	 * <p>
	 * 启动监听器。<br>
	 * 只启动一次。
	 * </p>
	 */
	@Override
	public synchronized void start() {
		if (!started.get()) {
			// Thread.start may run only once per Thread object, so the flag turns repeated
			// registrations into no-ops.
			super.start();
			started.set(true);
		}
	}

	/**
	 * <p>
	 * 监听线程任务。<br>
	 * 轮询方式：先延时，再拉取上行短信并回调。<br>
	 * 发生异常时记录日志，延时后再尝试。
	 * </p>
	 */
	@Override
	public void run() {
		//是否开启接口
		if (!AutoConfigUtil.isStartReceive()) {
			logger.info("sms_center.porperties中配置为不开启上行短信，不获取上行监听。");
			// The thread then ends for good, and started stays true, so later start calls do
			// nothing.
			return;
		}
		while (true) {
			try {
				// Sleeping first delays the first poll by one interval; the field holds 0 until
				// setFrequency is called.
				Thread.sleep(frequency.get()); // 间隔一定时间去检验
				String result = getSms();
				onFire(result);
			} catch (InterruptedException e) {
				// An interrupt, for example at application shutdown, ends the thread.
				return;
			} catch (Exception e) {
				// Other errors are logged and the loop keeps going.
				logger.error("get receive sms error!", e);
			}
		}
	}

	/**
	 * <p>
	 * 回调。
	 * </p>
	 * 
	 * @param result
	 *            短信中心返回的内容
	 */
	private void onFire(String result) {
		//提交返回结果给监听器
		this.listener.onReceive(result);
	}

	/**
	 * <p>
	 * 设置监听短信上行接口频率。<br>
	 * 后设置的频率为最终频率。
	 * </p>
	 * @param frequency 监听频率,单位毫秒
	 * 
	 */
	public void setFrequency(long frequency) {
		this.frequency.set(frequency);
	}
	/**
	 * 构建单例使用
	 */
	private ReceiveThread() {
	};

	/**
	 * 向上行短信服务发起请求，获取maxId之后的上行短信．
	 * 
	 * @return 短信中心返回的内容
	 */
	private synchronized String getSms() throws Exception {
		String consumerKey = AutoConfigUtil.getConsumerKey();
		String consumerSecret = AutoConfigUtil.getConsumerSecret();
		logger.debug("get sms[{},{},{}]", new Object[] { listener.getMaxId(), consumerKey, "******" });
		// 执行请求
		HttpRequestInfo httpRequestInfo = AccessUtil.getOauth1HttpRequest(AutoConfigUtil.getGetUrl(), 
				consumerKey, consumerSecret, 
				fillGetUrl(listener.getMaxId())).setTimeout(10000);
		//执行返回
		HttpResponseInfo response;
		try {
			response = HttpUtil.request(httpRequestInfo);
		} catch (Exception e) {
			logger.error(httpRequestInfo.toString());
			// The request is logged before rethrowing, so the catch in run also records the
			// failure and the loop retries after the next sleep.
			throw e;
		}
		String text = response.getSuccessContent();
		logger.debug("result is {} get sms[{},{},{}]", new Object[] { text, listener.getMaxId(), consumerKey, "******" });
		return text;
	}

	/**
	 * 请求url参数填充
	 * 
	 * @param smsId 上一次的maxId
	 * @return 请求参数列表
	 */
	private ArrayList<NameValuePair<String, String>> fillGetUrl(long smsId) {
		ArrayList<NameValuePair<String, String>> currentPairs = new ArrayList<NameValuePair<String, String>>();
		// A long always gives a non-empty string (0 becomes '0', for example), so smsId is always
		// sent.
		AccessUtil.addParam(currentPairs, "smsId", smsId + "");
		return currentPairs;
	}
}
