/*
 * Checks that GetGoogleToken returns a 64-character lowercase hex token for an accepted account
 * and password, and an empty string rather than null when the password is refused.
 */
package com.ralvivo.android.urlife.uploadFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetGoogleTokenTest {

	@Test
	public void tokenForAKnownAccountAndEmptyForARefusedOne() {
		String token = new GetGoogleToken("tester@gmail.example", "gpass123").getAuthToken();
		// Passing the token as the message shows the actual value if the pattern fails.
		assertTrue(token, token.matches("[0-9a-f]{64}"));
		assertEquals("", new GetGoogleToken("tester@gmail.example", "wrong").getAuthToken());
	}
}
