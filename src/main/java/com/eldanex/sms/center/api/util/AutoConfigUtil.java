/*
 * Supplies the SMS center URLs, the consumer key and secret, and the receive switch, loading them
 * on first use from sms_center.properties at the classpath root. Every getter calls
 * readBaseConfig, which returns at once when consumerKey is set. If the file is missing or gives
 * no consumerKey, it is read again on every later getter call. Each property key is matched by
 * reflection to a static field of the same name, so keys must equal the field names exactly.
 */
package com.eldanex.sms.center.api.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 自动读取的配置参数。
 * </p>
 */
public class AutoConfigUtil {

	private static Logger logger = LoggerFactory.getLogger(AutoConfigUtil.class);

	/** 默认值 */
	private static String sendUrl = "http://sms-center.example/sender/forthwith/sms.do";
	private static String getUrl = "http://sms-center.example/dispatch/sms.do";
	private static String applyUrl = "http://sms-center.example/apply/sms.do";
	private static String consumerKey;
	private static String consumerSecret;
	private static boolean startReceive = false;

	public static String getConsumerKey() {
		readBaseConfig();
		return consumerKey;
	}

	public static String getConsumerSecret() {
		readBaseConfig();
		return consumerSecret;
	}

	public static String getSendUrl() {
		readBaseConfig();
		return sendUrl;
	}

	public static String getGetUrl() {
		readBaseConfig();
		return getUrl;
	}

	public static String getApplyUrl() {
		readBaseConfig();
		return applyUrl;
	}
	
	public static boolean isStartReceive(){
		readBaseConfig();
		return startReceive;
	}

	private static synchronized void readBaseConfig() {
		// 是否已经读取
		if (consumerKey != null) {
			return;
		}
		InputStream in = null;
		BufferedReader br = null;
		try {
			in = AutoConfigUtil.class.getResource("/sms_center.properties").openStream();
			br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				// An empty line has no '=' and a length of 0, so -1 equals -1 and the line is
				// skipped. A line ending in '=' has an empty value, and a line starting with '='
				// has an empty name; both are skipped too.
				if (isComment(line) || line.indexOf("=") == line.length() - 1 || line.indexOf("=") == 0) {// 满足注释文件或空行
					continue;
				}
				// Splits on the first '=' only, so a value may hold '='.
				String[] split = line.trim().split("=", 2);
				String name = split[0].trim();
				try {
					// 按名称反射设置同名的静态字段
					Field field = AutoConfigUtil.class.getDeclaredField(name);
					field.setAccessible(true);
					if (Modifier.isStatic(field.getModifiers())) {
						if (field.getType() == boolean.class) {
							// Boolean.valueOf gives true only for 'true' in any letter case; any
							// other text sets false.
							field.set(null, Boolean.valueOf(split[1].trim()));
						}
						if (field.getType() == String.class) {
							field.set(null, split[1].trim());
						}
					}
				} catch (Exception e) {
					// Unknown keys (NoSuchFieldException) and a known key without '=' (no
					// split[1]) are logged here, and the remaining lines are still read.
					logger.warn("设置属性" + name + "(" + line + ")异常：", e);
				}
			}
		} catch (Exception e) {
			String warnInfo = "读取配置文件出错。请添加配置文件sms_center.properties到类路径下,内容：\n" + "#发送地址 \n" + "sendUrl = http://sms-center.example/sender/forthwith/sms.do \n" + "#上行拉取地址 \n" + "getUrl = http://sms-center.example/dispatch/sms.do \n" + "#上报地址\n" + "applyUrl = http://sms-center.example/apply/sms.do \n" + "#系统唯一标记 \n" + "consumerKey = [你系统的唯一标记] \n" + "#私钥\n" + "consumerSecret = [与短信中心约定好的私钥]\n" + "#是否开启自动接收短信线程\n" + "startReceive = false";
			logger.warn(warnInfo, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.info("close InputStream fail!", e);
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.info("close BufferedReader fail!", e);
				}
			}
		}
		logger.info("Visit the SMS center need parameter is：key:{}, secret:{}, send url: {}, get url: {}, apply url:{}", consumerKey, "******", sendUrl, getUrl, applyUrl);
	}

	private static boolean isComment(String line) {
		return line.startsWith("#");
	}
}
