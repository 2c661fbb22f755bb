/*
 * Keeps the last processed upstream SMS id for a listener in a file named smsmark.max next to the
 * deployed classes. Each instance registers itself with SmsHelper when it is constructed. getMaxId
 * loads the id lazily through readMaxId, which falls back to 0 and rewrites the file when it is
 * missing, too short or unreadable. Subclasses call setMaxId after handling messages; it updates
 * memory first and then overwrites the file. getSmsmarkFile works out the directory from the code
 * source location on every read and write.
 */
package com.eldanex.sms.center.api.receive;

import com.eldanex.sms.center.api.SmsHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 监听器。该类在创建时自动注册。<br/>
 * maxId保存到smsmark.max文件中。
 * 格式：long<br/>
 * 位置：class路径中的WEB-INF或classes目录下。
 * </p>
 */
public abstract class AutoRegisterListener implements ReceiveSmsListener {

	/** smsmark文件的名字 */
	private static final String SMSMARK_MAX = "smsmark.max";
	/** logger，系统的logger */
	private static Logger logger = LoggerFactory.getLogger(AutoRegisterListener.class);
	/** maxId，当前的maxId */
	private Long maxId;

	/**
	 * <p>
	 * 在SmsHelper中主动注册监听器。
	 * </p>
	 */
	protected AutoRegisterListener() {
		// Registration goes through ReceiveThread's single shared instance, so constructing a
		// second, different listener object makes registration throw a RuntimeException.
		SmsHelper.registerReceiveListener(this);
	}

	/**
	 * <p>
	 * 获取maxId
	 * </p>
	 * 
	 * @return maxId
	 */
	@Override
	public long getMaxId() {
		if (maxId == null) {
			// Only the first call reads the file; later calls return the cached value, which
			// setMaxId keeps current.
			maxId = readMaxId(0L);
		}
		return maxId;
	}

	/**
	 * <p>
	 * 保存maxId
	 * </p>
	 * 
	 * @param maxId
	 *            当前的maxId，需要保存的maxId
	 */
	protected synchronized void setMaxId(long maxId) {
		this.maxId = maxId;
		// A failed write is only logged, so the in-memory id still advances and the file may lag
		// behind it.
		saveMaxId(maxId);
	}

	/**
	 * <p>
	 * 保存maxId到文件
	 * </p>
	 * 
	 * @param maxId
	 *            当前的maxId，需要保存的maxId
	 */
	private synchronized void saveMaxId(long maxId) {
		try {
			logger.debug("saveToFile 保存值:" + maxId);
			File file = getSmsmarkFile();
			// 如果文件不存在，创建文件
			if (!file.exists()) {
				file.createNewFile();
			}
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			try {
				// Writes exactly eight bytes; FileOutputStream truncates the file first, so the
				// old id is replaced rather than appended to.
				dos.writeLong(maxId);
			} finally {
				dos.close();
			}
		} catch (Exception e) {
			logger.error("save receive max is error, max id is "+maxId, e);
		}
	}

	/**
	 * <p>
	 * 获取smsmark.max文件的内容，如果读取失败，那么存储默认值。
	 * </p>
	 * 
	 * @param defaultId
	 *            默认ID
	 * @return 返回保存的maxId，不小于默认ID
	 */
	private synchronized long readMaxId(long defaultId) {
		try {
			logger.info("read max id, default id "+defaultId);
			// 获取文件位置
			File file = getSmsmarkFile();
			// 如果文件不存在，创建文件
			if (!file.exists()) {
				logger.info("File does not exist to create the file, and save default id {}", defaultId);
				saveMaxId(defaultId);
				return defaultId;
			}
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			long id;
			try {
				id = dis.readLong();
			} finally {
				dis.close();
			}
			// With the default of 0 that getMaxId uses, a stored negative id is replaced by 0 and
			// the file is rewritten.
			if (id < defaultId) {
				id = defaultId;
				//小于默认id也保存
				saveMaxId(defaultId);
			}
			return id;
		} catch (Exception e) {
			logger.error("read max id is error, needs to be saved, default id is "+defaultId, e);
			// Covers a file shorter than eight bytes, where readLong throws EOFException, as well
			// as any other I/O failure.
			saveMaxId(defaultId);
			return defaultId;
		}
	}

	/**
	 * <p>
	 * maxId保存在class路径下的smsmark.max中。<br>
	 * 规则：得到class的路径<br>
	 * 1. 路径含WEB-INF时，取到WEB-INF为止<br>
	 * 2. 否则取到最后一个classes为止<br>
	 * 3. 都找不到时，取到最后一个路径分隔符为止<br>
	 * 在该目录下创建smsmark.max。<br>
	 * </p>
	 * 
	 * @return smsmark.max文件
	 */
	private File getSmsmarkFile() throws UnsupportedEncodingException {
		// 获取当前class的路径
		String codeSourceFile = AutoRegisterListener.class.getProtectionDomain().getCodeSource().getLocation().getFile();
		// The URL path is percent-encoded (a space is "%20"); it is decoded, keeping a literal '+'.
		codeSourceFile = URLDecoder.decode(codeSourceFile.replace("+", "%2B"), "UTF-8");
		String fileFlag = "file:";
		if (codeSourceFile.startsWith(fileFlag)) {
			codeSourceFile = codeSourceFile.substring(fileFlag.length());
		}

		String applicationFlag = "WEB-INF";
		if (!codeSourceFile.contains(applicationFlag)) {
			applicationFlag = "classes";
		}
		logger.debug("code source file is : {}. applicationFlag is {}", codeSourceFile, applicationFlag);
		int lastIndex = codeSourceFile.lastIndexOf(applicationFlag);
		// Example: '/opt/app/WEB-INF/lib/sms.jar' is cut to '/opt/app/WEB-INF', and
		// '/work/target/classes/' is cut to '/work/target/classes'. With neither marker, or with
		// the marker at index 0, the path ends before its last slash or backslash.
		if (lastIndex <= 0) {
			lastIndex = Math.max(codeSourceFile.lastIndexOf("\\"), codeSourceFile.lastIndexOf("/"));
		} else {
			// 截取到标记目录的末尾
			lastIndex += applicationFlag.length();
		}
		String path = codeSourceFile.substring(0, lastIndex);
		logger.debug("path is : {}", path);
		// 判断文件夹是否存在
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(path + File.separator + SMSMARK_MAX);
	}
}
