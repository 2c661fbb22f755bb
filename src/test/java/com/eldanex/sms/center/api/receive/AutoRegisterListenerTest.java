/*
 * Checks that an AutoRegisterListener takes its starting id from smsmark.max beside its classes,
 * receives only later messages and writes the last id it sets back to that file. The file holds a
 * single long in DataOutputStream format.
 */
package com.eldanex.sms.center.api.receive;

import static org.junit.Assert.assertEquals;

import com.eldanex.sms.center.api.SmsCenterStand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AutoRegisterListenerTest {

	@Test
	public void startsFromSmsmarkMaxAndStoresTheLastId() throws Exception {
		SmsCenterStand center = new SmsCenterStand();
		// The mark file sits in the code-source location of AutoRegisterListener and is deleted in
		// finally, so later runs start without it.
		File smsmark = new File(new File(AutoRegisterListener.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "smsmark.max");
		try {
			center.incoming("13800000000", "old");
			center.incoming("13800000001", "new");
			DataOutputStream out = new DataOutputStream(new FileOutputStream(smsmark));
			// A mark of 1 counts the message with id 1 as already received, so only id 2 is
			// expected.
			out.writeLong(1);
			out.close();
			final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
			AutoRegisterListener listener = new AutoRegisterListener() {
				public void onReceive(String result) {
					for (String line : result.split("\n")) {
						if (!line.isEmpty()) {
							setMaxId(Long.parseLong(line.split(",")[0]));
						}
					}
					results.add(result);
				}
			};
			// The mark must already be read when construction returns.
			assertEquals(1, listener.getMaxId());
			assertEquals("2,13800000001,new\n", results.poll(10, TimeUnit.SECONDS));
			DataInputStream in = new DataInputStream(new FileInputStream(smsmark));
			// setMaxId runs before the result is queued, so the file must hold 2 by the time the
			// first result is taken.
			assertEquals(2, in.readLong());
			in.close();
			assertEquals("", results.poll(10, TimeUnit.SECONDS));
		} finally {
			center.stop();
			smsmark.delete();
		}
	}
}
