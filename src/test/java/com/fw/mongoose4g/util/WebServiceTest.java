/*
 * Sends WebService requests and checks the replies: "LoginByMg" with the right and a wrong
 * password, a request answered on its own thread through SyncGetReturnByThread, and one to an
 * address where nothing listens. logIn sets the server path on the shared AppData, fills the
 * parameter map and parses the reply of call as JSON.
 */
package com.fw.mongoose4g.util;

import android.content.Context;

import com.fw.mongoose4g.StandInTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class WebServiceTest extends StandInTest {
	private JSONObject logIn(String pass) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before the request, as the WebService built below is given no address of its own,
		// unlike the one at the end.
		AppData.GetInstance(context).setServerPath("https://api.trackhub.example/openapiv3.asmx");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Name", USER);
		params.put("Pass", pass);
		// The key is put with a null value rather than left out.
		params.put("AppID", null);
		params.put("Project", "MONGOOSE");
		return new JSONObject(call(new WebService(context, 0, false, "LoginByMg"), params));
	}

	@Test
	public void logInWithTheUsersPasswordGivesItsInfo() throws Exception {
		JSONObject reply = logIn(USER_PASS);
		assertEquals(0, reply.getInt("state"));
		assertEquals(0, reply.getInt("loginType"));
		assertEquals(12, reply.getJSONObject("userInfo").getInt("userID"));
	}

	@Test
	public void logInWithAWrongPasswordIsRefused() throws Exception {
		assertNotEquals(0, logIn("wrong").getInt("state"));
	}

	@Test
	public void eachRequestsThreadEndsOnceItsReplyIsDelivered() throws Exception {
		// Snapshot taken before any request, so the check at the end only looks at threads started
		// by this test, including the one from logIn.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		logIn(USER_PASS);
		// A one-element array, as the lambda can only capture an effectively final variable but
		// may change its element.
		boolean[] answered = new boolean[1];
		WebService byThread = new WebService(RuntimeEnvironment.getApplication(), 0, false, "ValidAppLogin");
		byThread.addWebServiceListener((method, id, result) -> answered[0] = true);
		byThread.SyncGetReturnByThread(new HashMap<String, Object>());
		waitUntil("the reply on the request's thread", () -> answered[0]);
		// Passes once no thread missing from the snapshot has a frame whose class name starts with
		// WebService's name, which also covers its nested classes such as WebService$1.
		waitUntil("the requests' threads to end", () -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> !before.contains(t.getKey()) && Arrays.stream(t.getValue())
						.anyMatch(f -> f.getClassName().startsWith(WebService.class.getName()))));
	}

	@Test
	public void anAddressWhereNothingListensGivesNull() {
		Context context = RuntimeEnvironment.getApplication();
		// Nothing listens on port 9 of localhost, so the request fails and call must give null
		// rather than throw.
		assertNull(call(new WebService(context, "http://localhost:9/openapiv3.asmx", 0, false, "ValidAppLogin"),
				new HashMap<String, Object>()));
	}
}
