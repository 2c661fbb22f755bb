/*
 * Starts the SMS center process, stores two incoming messages, then registers a listener through
 * SmsHelper and checks what reaches it and which registrations are accepted. Results pass from the
 * receiving thread to the test methods through a blocking queue.
 */
package com.eldanex.sms.center.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.sms.center.api.receive.ReceiveSmsListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReceiveListenerTest {
	private static SmsCenterStand center;
	private static final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	/** Moves its max id to the largest id it receives. */
	private static final ReceiveSmsListener listener = new ReceiveSmsListener() {
		// Written in onReceive and read through getMaxId, and volatile so that a write on one
		// thread is seen by reads on another.
		private volatile long maxId;

		public void onReceive(String result) {
			for (String line : result.split("\n")) {
				if (!line.isEmpty()) {
					maxId = Math.max(maxId, Long.parseLong(line.split(",")[0]));
				}
			}
			results.add(result);
		}

		public long getMaxId() {
			return maxId;
		}
	};

	@BeforeClass
	public static void startCenter() throws Exception {
		center = new SmsCenterStand();
		// Both messages are stored before the listener is registered, so they are expected
		// together; the comma in the second content is harmless because only the first field is
		// parsed as the id.
		center.incoming("13800000000", "first");
		center.incoming("13800000001", "second, with a comma");
		SmsHelper.registerReceiveListener(listener, 100);
	}

	@AfterClass
	public static void stopCenter() {
		center.stop();
	}

	@Test
	public void incomingSmsReachTheListenerOnce() throws Exception {
		// The first result must hold both messages, one line each as id,mobile,content; the second
		// must be empty, showing that once maxId reached 2 nothing is delivered again.
		assertEquals("1,13800000000,first\n2,13800000001,second, with a comma\n", results.poll(10, TimeUnit.SECONDS));
		assertEquals("", results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void onlyOneListenerIsTaken() {
		// Null must be refused with IllegalArgumentException, registering the same listener again
		// must not throw, and a different listener must be refused with a RuntimeException.
		try {
			SmsHelper.registerReceiveListener(null);
			fail("a null listener was taken");
		} catch (IllegalArgumentException expected) {
		}
		SmsHelper.registerReceiveListener(listener);
		try {
			SmsHelper.registerReceiveListener(new ReceiveSmsListener() {
				public void onReceive(String result) {
				}

				public long getMaxId() {
					return 0;
				}
			});
			fail("a second, different listener was taken");
		} catch (RuntimeException expected) {
		}
	}
}
