/*
 * Provides the fixed users the tests log in as, puts the app into a logged-in state, and runs and
 * polls the main looper. The static block installs a JVM-wide https handler. Requests to the Graph
 * host get a GraphConnection, which forwards nearly everything to a JDK connection. Other https
 * hosts get the JDK connection unchanged. Tests call logIn or openSession before screens that need
 * a session. They call forgetSessions between tests, because the SDK's session state outlives a
 * test. until lets background work finish while the looper keeps running.
 */
package com.velvera.threesixtyus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the job tests share: the backend replacement's users, a Facebook session opened through the
 * real SDK as Facebook's login would hand it back, running the main looper, reading a label or
 * the replacement's answer, and waiting for the app's tasks.
 */
public class TestSupport {
	/** Users of stubs/backend/data.json. */
	public static final String ALICE_ID = "100000000000001";
	public static final String ALICE_TOKEN = "EAAStandInTokenAlice0001";
	public static final String BOB_ID = "100000000000002";
	public static final String BOB_TOKEN = "EAAStandInTokenBob0002";

	/**
	 * The Facebook SDK asks every Graph connection for chunked streaming, which Android's
	 * HttpURLConnection allows for a GET and the JDK's refuses ("cannot write to a URLConnection if
	 * doOutput=false"). Graph's connections therefore leave that mode out; the rest is the JDK's.
	 */
	private static final URL GRAPH = url("https://graph.facebook.com/");

	static {
		// URL.setURLStreamHandlerFactory may be called only once per JVM; a later call throws an
		// Error. That Error is swallowed when this class is initialized again in another class
		// loader, and the first factory stays in place.
		try {
			// Returning null for every other protocol leaves the JDK's built-in handlers in charge
			// of http and the rest.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					// GRAPH is initialized before this block because its field comes first. A URL
					// built with a context of the same protocol takes the context's handler, which
					// is the JDK's https handler. So this connection is the JDK's own and does not
					// re-enter this factory.
					HttpURLConnection c = (HttpURLConnection) new URL(GRAPH, u.toString()).openConnection();
					return u.getHost().equals(GRAPH.getHost()) ? new GraphConnection(u, c) : c;
				}
			});
		} catch (Error setByAnotherSandbox) {
		}
	}

	private static URL url(String spec) {
		try {
			return new URL(spec);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the overridden methods reach c; any other HttpURLConnection method acts on this
	 * wrapper's own unconnected fields. A method the SDK starts to use must be forwarded here.
	 */
	private static class GraphConnection extends HttpURLConnection {
		private final HttpURLConnection c;

		GraphConnection(URL u, HttpURLConnection c) {
			super(u);
			this.c = c;
		}

		/**
		 * With c left in its default mode, the JDK buffers any request body and sends it with a
		 * Content-Length.
		 */
		@Override public void setChunkedStreamingMode(int chunkLength) {}
		@Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
		@Override public String getRequestMethod() { return c.getRequestMethod(); }
		@Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
		@Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
		@Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
		@Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
		@Override public void setDoInput(boolean doInput) { c.setDoInput(doInput); }
		@Override public void setDoOutput(boolean doOutput) { c.setDoOutput(doOutput); }
		@Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
		@Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
		@Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
		@Override public InputStream getErrorStream() { return c.getErrorStream(); }
		@Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
		@Override public String getHeaderField(String name) { return c.getHeaderField(name); }
		@Override public String getHeaderField(int n) { return c.getHeaderField(n); }
		@Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
		/**
		 * The wrapper's own connected flag stays false; all connection state lives in c.
		 */
		@Override public void connect() throws IOException { c.connect(); }
		@Override public void disconnect() { c.disconnect(); }
		@Override public boolean usingProxy() { return c.usingProxy(); }
	}

	/** What LoginActivity leaves after Facebook's login: the user in opa and MyPref, an open session. */
	public static Session logIn(String id, String token, String name) {
		ThreesixtyusApp opa = (ThreesixtyusApp) RuntimeEnvironment.getApplication();
		opa.setFacebookId(id);
		opa.setFacebookName(name);
		AndroidUtils.setSharedPreference(opa, "prefFacebookId", id);
		AndroidUtils.setSharedPreference(opa, "prefFacebookName", name);
		return openSession(token);
	}

	public static Session openSession(String token) {
		// The token is created with CLIENT_TOKEN as its source, null dates and only the email
		// permission.
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
				AccessTokenSource.CLIENT_TOKEN, Arrays.asList("email"));
		// Also makes the new session the SDK's active session.
		return Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), accessToken, null);
	}

	/**
	 * The Facebook SDK keeps the active session and its token cache (in the first test's
	 * application) in statics, beyond one test: without this a later LoginActivity opens the cached
	 * session by itself.
	 */
	public static void forgetSessions() {
		// A throwaway session on the application clears the SDK's cached token information.
		new Session(RuntimeEnvironment.getApplication()).closeAndClearTokenInformation();
		// Clears the static active session, which the call above does not reset.
		Session.setActiveSession(null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(View parent, int id) {
		// Throws ClassCastException when the view is not a TextView, and NullPointerException when
		// no view has the id.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The backend replacement's answer to a GET of the URL. */
	public static String read(String url) {
		// An https URL goes through the factory above; an http URL uses the JDK's own handler.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// An HTTP error status also reaches here, since openStream throws an IOException for
			// it. Rethrowing fails the test.
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the main looper until the condition holds, while background tasks go on; 15 s at most. */
	public static void until(BooleanSupplier done) {
		// The deadline uses wall-clock time, so time spent in idle() counts too. The 15000 ms
		// allow at most about 750 pauses of 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper is drained before each check, so a condition that posted work makes true
			// passes on the first pass.
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The check comes after the condition, so a condition met on the last pass still
			// passes; fail throws an AssertionError.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// The pause gives background threads time to post results to the main looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
