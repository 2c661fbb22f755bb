/*
 * Launches stubs/SmsCenterStub.java in a separate JVM with the test properties and blocks until
 * its output says it is listening. incoming stores an SMS in it, output reads what it has printed,
 * and stop destroys the process; stdout and stderr go together into a temporary file removed on
 * exit.
 */
package com.eldanex.sms.center.api;

import com.eldanex.base.util.HttpRequestInfo;
import com.eldanex.base.util.HttpUtil;
import com.eldanex.base.util.NameValuePair;
import com.eldanex.sms.center.api.util.AutoConfigUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs the SMS center stand-in, stubs/SmsCenterStub.java, with the test sms_center.properties.
 */
public class SmsCenterStand {
	private final File output = File.createTempFile("sms-center", ".out");
	private final Process process;

	public SmsCenterStand() throws Exception {
		output.deleteOnExit();
		// Runs the source file with the current JDK's java launcher; the paths are relative, so
		// tests must run from the project root.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsCenterStub.java", "src/test/resources/sms_center.properties").redirectErrorStream(true).redirectOutput(output).start();
		long end = System.currentTimeMillis() + 30000;
		// Polls every 100 ms for up to 30 seconds; an early process exit or the deadline throws
		// with whatever was printed.
		while (!output().contains("listening")) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("the SMS center stand-in did not start: " + output());
			}
			Thread.sleep(100);
		}
	}

	/** What the stand-in printed. */
	public String output() throws IOException {
		return new String(Files.readAllBytes(output.toPath()), "UTF-8");
	}

	/** Stores an incoming SMS through the stand-in's unsigned path. */
	public void incoming(String mobile, String content) throws Exception {
		HttpRequestInfo request = new HttpRequestInfo().setUrl(AutoConfigUtil.getSendUrl().replace("/sender/forthwith/sms.do", "/incoming")).setTimeout(5000);
		request.addParameter(new NameValuePair<String, String>("mobile", mobile));
		request.addParameter(new NameValuePair<String, String>("content", content));
		// getSuccessContent makes any non-2xx reply throw, so a refused SMS fails the calling
		// test.
		HttpUtil.request(request).getSuccessContent();
	}

	public void stop() {
		process.destroy();
	}
}
