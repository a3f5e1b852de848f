package com.velvera.threesixtyus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the job tests share: the backend replacement's users, a Facebook session opened through the
 * real SDK as Facebook's login would hand it back, and waiting for the app's tasks.
 */
public class TestSupport {
	/** Users of stubs/backend/data.json. */
	public static final String ALICE_ID = "100000000000001";
	public static final String ALICE_TOKEN = "EAAStandInTokenAlice0001";
	public static final String BOB_ID = "100000000000002";
	public static final String BOB_TOKEN = "EAAStandInTokenBob0002";

	public static Session openSession(String token) {
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
				AccessTokenSource.CLIENT_TOKEN, Arrays.asList("email"));
		return Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), accessToken, null);
	}

	/** Runs the main looper until the condition holds, while background tasks go on; 15 s at most. */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
