/*
 * Drives the page's Firebase JavaScript interface, taken from a freshly launched Main's WebView,
 * and checks each call against the logs TestSupport collects. An accepted event adds a line under
 * the FirebaseAnalytics tag and sends no report. A rejected one leaves that log unchanged and adds
 * exactly one entry under the RaygunClient tag, starting with the reason. The helpers logged and
 * rejected count both logs before the call so they can prove which side grew. Payloads are written
 * with single quotes and turned into JSON double quotes just before the call.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.firebase.analytics.FirebaseTracker;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics: the page's window.Firebase object (FirebaseTracker). Payloads are written with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Log tags the assertions read, then the reasons a rejection report is expected to begin with,
     * one per failed check.
     */
    private static final String FA = "FirebaseAnalytics";
    private static final String RAYGUN = "RaygunClient";
    private static final String PARSE = "Firebase Analytics - Payload Parsing failed";
    private static final String PAYMENT =
            "Firebase Analytics - Payment Payload: currency and value both have to be valid";
    private static final String REGISTRATION =
            "Firebase Analytics - Registration Payload: currency and value both have to be valid";
    /**
     * The reason reported when no valid parameter is left to send, as with an unknown event type
     * or a value that parses to null.
     */
    private static final String EMPTY = "Firebase Analytics logEvent Bundle was constructed wrongly";

    @Test
    public void pagePurchaseIsLoggedWithCurrencyAndValue() {
        // The expected text lists the parameters in key order, with the numbers kept as sent (9.99
        // and 12), not in the payload's order.
        logged(tracker(), "purchase",
                "{'currency':'EUR','value':9.99,'membership_grade':'gold','membership_length':12}",
                "{currency=EUR, membership_grade=gold, membership_length=12, value=9.99}");
    }

    @Test
    public void purchaseNeedsValidCurrencyAndPositiveValue() {
        FirebaseTracker t = tracker();
        // Codes are case-sensitive; a purchase with one parameter already fails validation.
        String[] payloads = {"{'currency':'usd','value':5}", "{'currency':'EURO','value':5}",
                "{'currency':'EUR','value':0}", "{'currency':'EUR','value':-2.5}",
                "{'currency':'EUR'}", "{'value':5}"};
        for (String p : payloads) {
            // Checking each payload on its own means a failing assertion names the offending JSON,
            // since rejected passes it as the message.
            rejected(t, "purchase", p, PAYMENT);
        }
    }

    @Test
    public void malformedPayloadsAndUnknownEventTypesAreReported() {
        FirebaseTracker t = tracker();
        // A truncated JSON string fails at parsing, before any currency check runs.
        rejected(t, "purchase", "{'currency':", PARSE);
        // Only 1, 3 and 12 months are sold.
        rejected(t, "purchase", "{'currency':'EUR','value':5,'membership_length':6}", PARSE);
        // app_open is not a handled type, so the bundle stays empty even though these fields would
        // pass as a purchase.
        rejected(t, "app_open", "{'currency':'EUR','value':5}", EMPTY);
    }

    @Test
    public void signUpVariantsAndAchievementsNeedAKnownValue() {
        FirebaseTracker t = tracker();
        // The gendered variant logs both method keys exactly as sent.
        logged(t, "sign_up_male", "{'method':'email','sign_up_method':'facebook'}",
                "{method=email, sign_up_method=facebook}");
        // An unknown method parses to null, leaving no parameter to send.
        rejected(t, "sign_up_female", "{'method':'carrier pigeon'}", EMPTY);
        // A sign_up payload with a currency goes through the registration check, which needs both
        // currency and value, so it fails with REGISTRATION rather than PAYMENT.
        rejected(t, "sign_up", "{'method':'email','currency':'usd'}", REGISTRATION);
        logged(t, "unlock_achievement", "{'achievement_id':'photo_uploaded'}",
                "{achievement_id=photo_uploaded}");
        // An achievement outside the known set parses to nothing, so the bundle is empty.
        rejected(t, "unlock_achievement", "{'achievement_id':'moon_landing'}", EMPTY);
    }

    @Test
    public void userIdAndTrackedUserProperties() {
        FirebaseTracker t = tracker();
        t.setUserId("4711");
        assertEquals("setUserId: 4711", last(FA));
        // An empty id is logged as null, which clears the user id instead of setting an empty one.
        t.setUserId("");
        assertEquals("setUserId: null", last(FA));
        // gender and age get the user_ prefix, other tracked fields keep their key; "" clears.
        String[][] cases = {{"gender", "f", "user_gender=f"}, {"age", "34", "user_age=34"},
                {"age", "", "user_age=null"}, {"membergrade", "gold", "membergrade=gold"}};
        for (String[] c : cases) {
            assertTrue(c[0], t.setUserProperty(c[0], c[1]));
            assertEquals("setUserProperty: " + c[2], last(FA));
        }
        // Counts taken before the unknown key, so the next asserts can show that no event line was
        // added and exactly one report was.
        int events = TestSupport.logs(FA).size();
        int reports = TestSupport.logs(RAYGUN).size();
        assertFalse(t.setUserProperty("email", "a@b.c"));
        assertEquals(events, TestSupport.logs(FA).size());
        assertEquals(reports + 1, TestSupport.logs(RAYGUN).size());
        String r = last(RAYGUN);
        // The report names the rejected key as field=email.
        assertTrue(r, r.startsWith("send: Firebase Analytics setUserProperty is using a "
                + "non-existing TrackedUser property") && r.contains("field=email"));
    }

    /**
     * Each call launches Main anew and takes the object the WebView exposes under the name
     * Firebase.
     */
    private static FirebaseTracker tracker() {
        Main main = TestSupport.launchMain(null).get();
        return (FirebaseTracker) TestSupport.web(main).getJavascriptInterface("Firebase");
    }

    private static String last(String tag) {
        List<String> logs = TestSupport.logs(tag);
        // An empty string when the tag has no entries, so a comparison fails with a readable
        // message instead of throwing.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1);
    }

    /** Logged with the given parameters, true, nothing reported. */
    private static void logged(FirebaseTracker t, String type, String payload, String params) {
        int reports = TestSupport.logs(RAYGUN).size();
        // The quote swap happens here, so the assertion message keeps the readable single-quoted
        // form.
        assertTrue(payload, t.logEvent(type, payload.replace('\'', '"')));
        assertEquals("logEvent: " + type + " " + params, last(FA));
        // Report count unchanged: an accepted event must not also be reported.
        assertEquals(reports, TestSupport.logs(RAYGUN).size());
    }

    /** Not logged, false, reported once with the reason, the type and the payload. */
    private static void rejected(FirebaseTracker t, String type, String payload, String why) {
        // The converted JSON is both what the tracker receives and what the report must contain.
        String json = payload.replace('\'', '"');
        int events = TestSupport.logs(FA).size();
        int reports = TestSupport.logs(RAYGUN).size();
        assertFalse(json, t.logEvent(type, json));
        assertEquals(events, TestSupport.logs(FA).size());
        // Exactly one more report, so a rejection reported twice also fails.
        assertEquals(json, reports + 1, TestSupport.logs(RAYGUN).size());
        String r = last(RAYGUN);
        // The report begins with send:, the reason and a space, and carries type= with the event
        // type and the JSON as passed.
        assertTrue(r, r.startsWith("send: " + why + " ") && r.contains("type=" + type)
                && r.contains(json));
    }
}
