/*
 * Runs both forms of send against the SMS center process, checks from its printed output which
 * fields arrived, and checks that an empty content is refused with status 400.
 */
package com.eldanex.sms.center.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmsHelperTest {
	private static SmsCenterStand center;

	@BeforeClass
	public static void startCenter() throws Exception {
		center = new SmsCenterStand();
	}

	@AfterClass
	public static void stopCenter() {
		center.stop();
	}

	@Test
	public void sendSignsAndDeliversBothForms() throws Exception {
		// The content mixes Chinese, a comma, '*', '~', '=' and '&', exercising both form encoding
		// and the signature's percent-encoding; if the two disagree, the center answers 401.
		assertEquals("sent 1", SmsHelper.send("13800000000", "验证码 1234, *~=&", "7"));
		assertEquals("sent 2", SmsHelper.send("13800000001", "hello", "opera", "user", "8"));
		String output = center.output();
		// The center prints fields sorted by name; channel and needStatus arrive although the test
		// never passes them to send.
		assertTrue(output, output.contains("sent 1 {businessType=7, channel=dGVzdA==, content=验证码 1234, *~=&, mobile=13800000000, needStatus=true}\n"));
		assertTrue(output, output.contains("sent 2 {businessType=8, channel=dGVzdA==, content=hello, mobile=13800000001, needStatus=true, operaUserID=opera, userID=user}\n"));
	}

	@Test
	public void sendWithEmptyContentIsRefused() {
		try {
			SmsHelper.send("13800000000", "", "7");
			fail("the center accepted an SMS without content");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP status 400"));
		}
	}
}
