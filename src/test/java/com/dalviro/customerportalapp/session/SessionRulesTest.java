/*
 * Tests rules that the session jobs rest on, using the test server's stored records through record
 * and list. Form and multipart bodies must reach the server with reserved and non-ASCII characters
 * intact. The manager's cookie jar must replay the login session on later requests until
 * clearCookies empties it. HttpResponse.displayErrorAsToast must pick the right text to toast, and
 * JSONUtil.toModel must refuse values that do not fit the model's setter types. Each test stands
 * alone; the first needs its user record in place before the login request.
 */
package com.dalviro.customerportalapp.session;

import static org.junit.Assert.*;

import android.content.Context;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.HomeState;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.HttpStatus;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules the session jobs rest on: form encoding, the cookie jar, error replies, JSON to model. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest extends PortalTestCase {

    /**
     * The stored password holds &, =, +, % and a non-ASCII letter, each of which form encoding
     * must escape, so a successful login shows the server decoded exactly the stored string.
     */
    @Test
    public void formsAreEncodedAndTheCookieJarCarriesTheSessionUntilCleared() throws Exception {
        record("users", "email", "sam@example.com").put("password", "P&ss=wörd 1+%");
        Context context = RuntimeEnvironment.getApplication();
        CustomerPortalManager portal = CustomerPortalManager.getInstance();
        assertTrue(portal.createFormRequest(HttpRequestMethod.POST, context.getString(R.string.route_login),
                Map.of("email", "sam@example.com", "password", "P&ss=wörd 1+%")).submit().getResponseStatus().isOK());

        String userInfo = context.getString(R.string.route_user_info);
        // No cookie is set by hand, so this request only succeeds because the jar replays the
        // session cookie from the login reply.
        HttpResponse info = portal.createHttpRequest(HttpRequestMethod.GET, userInfo).submit();
        assertEquals("sam@example.com", info.getBodyAsJsonObject().getString("applicationUserEmail"));
        // The multipart body carries non-ASCII text; the stored service request is read back from
        // the server's list to prove it arrived unchanged.
        assertTrue(portal.createMultiPartFormRequest(HttpRequestMethod.POST, context.getString(R.string.route_request_service,
                "100200-3001"), Map.of("description", "Фонарь не горит")).submit().getResponseStatus().isOK());
        assertEquals("Фонарь не горит", list("serviceRequests").get(0).get("description"));

        // Once the jar is cleared, the same route answers 401, showing that the session lived only
        // in the cookies.
        portal.clearCookies();
        HttpResponse denied = portal.createHttpRequest(HttpRequestMethod.GET, userInfo).submit();
        assertEquals(401, denied.getResponseStatus().getCode());
    }

    /**
     * Each call replaces the latest toast, so every assertion checks only the case just above it;
     * a status is shown as "code: reason".
     */
    @Test
    public void errorToastTakesTheFirstMessageElseShortPlainTextElseTheStatus() {
        Context context = RuntimeEnvironment.getApplication();
        HttpStatus status = new HttpStatus(400, "Bad Request");
        // Only the first element's message is used, even when more follow.
        new HttpResponse(status, null, "[{\"message\":\"First\"},{\"message\":\"Second\"}]").displayErrorAsToast(context);
        assertEquals("First", ShadowToast.getTextOfLatestToast());
        // An empty message counts as none, so the status text is shown instead.
        new HttpResponse(status, null, "[{\"message\":\"\"}]").displayErrorAsToast(context);
        assertEquals("400: Bad Request", ShadowToast.getTextOfLatestToast());
        // An array of bare strings, not objects with a message, also falls back to the status.
        new HttpResponse(new HttpStatus(409, "Conflict"), null, "[\"First\"]").displayErrorAsToast(context);
        assertEquals("409: Conflict", ShadowToast.getTextOfLatestToast());
        new HttpResponse(status, null, "Connection refused").displayErrorAsToast(context);
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        // A body with markup is not shown raw; the status is used.
        new HttpResponse(status, null, "<html>gateway</html>").displayErrorAsToast(context);
        assertEquals("400: Bad Request", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Top-level accountAmountDue accepts the integer 12 and reads back 12.0, while the bad cases
     * show that the nested 25 without a decimal, a lower-case status name and a null value are
     * each refused with a RuntimeException.
     */
    @Test
    public void jsonMustMatchTheSetterTypes() throws Exception {
        HomeState home = JSONUtil.toModel(HomeState.class, new JSONObject(
                "{\"accountAmountDue\":12,\"accountStatus\":{\"reconnectionAmount\":25.0,\"accountStatus\":\"PAST_DUE\"}}"));
        assertEquals(12.0, home.getAccountAmountDue(), 0);
        assertEquals(25.0, home.getAccountStatus().getReconnectionAmount(), 0);
        for (String bad : new String[]{"{\"accountStatus\":{\"reconnectionAmount\":25}}",
                "{\"accountStatus\":{\"accountStatus\":\"past_due\"}}", "{\"inWork\":null}"}) {
            assertThrows(RuntimeException.class, () -> JSONUtil.toModel(HomeState.class, new JSONObject(bad)));
        }
    }
}
