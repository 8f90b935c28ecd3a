/*
 * Runs the upgrade screen, BillingActivity, under Robolectric against the real BillingRepository,
 * with a MockWebServer answering the purchase-verification requests. Store responses are fed by
 * calling the repository's callbacks directly (onBillingSetupFinished, onSkuDetailsResponse,
 * onPurchasesUpdated). The screen shows one of three layouts at a time, and open, shown, message
 * and await poll the main looper until the expected layout or text appears. startServer points
 * iabVerificationURL in the shared app properties at the server; reset restores it and clears the
 * repository and database singletons, so each test starts with an empty purchase cache. buy hands
 * over one purchase and returns the Intent the screen starts back to Main.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.webbridge.WebAppBridge;
import app.wrapper.core.ui.adapter.BillingPagerAdapter;
import billing.repo.BillingRepository;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.google.android.material.tabs.TabLayout;
import com.quameren.wrapper.billingrepo.localdb.LocalBillingDb;
import com.quameren.wrapper.thaicupid.R;
import com.quameren.wrapper.upgrade.PlatinumUpgradeFragment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Extra of the Intent back to Main that holds the URL the page opens after a purchase verdict.
     */
    private static final String RETURN_URL = "com.quameren.paymentreturnurl";
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    /**
     * The billing screen's three layouts; shown passes only when exactly the wanted one is
     * visible.
     */
    private static final int[] LAYOUTS = {R.id.activity_billing_loadinglayout,
            R.id.activity_billing_billinglayout, R.id.activity_billing_messagelayout};
    /**
     * The application's shared properties, changed in place, so every change here has to be undone
     * in reset.
     */
    private final Properties props = MainApplication.appProperties;
    private final MockWebServer server = new MockWebServer();
    /**
     * The verification URL from before the test, or null when the property was unset.
     */
    private String verificationUrl;

    @Before
    public void startServer() throws Exception {
        server.start();
        verificationUrl = props.getProperty("iabVerificationURL");
        props.setProperty("iabVerificationURL", server.url("/verify").toString());
    }

    /** The repository and its database are process singletons: close and forget them. */
    @After
    public void reset() throws Exception {
        // Queued work settles before the singletons it may use are dropped.
        TestSupport.idle();
        for (Class<?> owner : new Class<?>[] {BillingRepository.class, LocalBillingDb.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            // Only the database instance gets closed; the repository is just forgotten.
            if (instance.get(null) instanceof LocalBillingDb) ((LocalBillingDb) instance.get(null)).close();
            instance.set(null, null);
        }
        server.shutdown();
        // A property that was absent before the test is removed again rather than left pointing at
        // the stopped server.
        if (verificationUrl == null) props.remove("iabVerificationURL");
        else props.setProperty("iabVerificationURL", verificationUrl);
    }

    @Test
    public void pageOpensUpgradeScreenThatShowsEachStoreStatus() throws Exception {
        Main main = TestSupport.launchMain(null).get();
        ((WebAppBridge) TestSupport.web(main).getJavascriptInterface("Android")).triggerPaymentScreen(5, "en");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        BillingActivity activity = open(intent);
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        ViewPager pager = activity.findViewById(R.id.pager);
        // The first page of the pager is the platinum fragment.
        assertTrue(((BillingPagerAdapter) pager.getAdapter()).getItem(0) instanceof PlatinumUpgradeFragment);

        BillingRepository repo = repo();
        // Each setup failure code is fed straight to the repository; BILLING_UNAVAILABLE has its
        // own message, while ERROR gets the generic one formatted with the numeric code.
        repo.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE));
        message(activity, R.string.billing_notAvailable);
        repo.onBillingSetupFinished(new BillingResult(BillingResponseCode.ERROR));
        message(activity, R.string.billing_errorWithCode, BillingResponseCode.ERROR);

        // A store that already holds a subscription of this account
        Purchase owned = purchase(9);
        // A BillingClient built on the repository whose purchase query always returns the owned
        // purchase.
        BillingClient store = new BillingClient(repo) {
            @Override
            public Purchase.PurchasesResult queryPurchases(String skuType) {
                return new Purchase.PurchasesResult(List.of(owned));
            }
        };
        Field client = BillingRepository.class.getDeclaredField("playStoreBillingClient");
        client.setAccessible(true);
        // Replacing the repository's client by reflection makes its next connection query this
        // store.
        client.set(repo, store);
        // Connecting with the repository as listener leads it to find the subscription and show
        // the already-owns message.
        store.startConnection(repo);
        message(activity, R.string.billing_alreadyOwnsSubscriptionInGooglePlayMessage);
    }

    @Test
    public void storeDetailsBecomeRowsOfTheirTabAndATapStartsThePurchase() throws Exception {
        BillingActivity activity = open(extras());
        // Prices are in micros: 9_990_000 is $9.99, and sku() derives the shown price text from
        // them.
        repo().onSkuDetailsResponse(OK, List.of(sku("gold_1m_1", "Gold (1 month)", 9_990_000, "P1M"),
                sku("platinum_3m_1", "Platinum (3 months)", 44_990_000, "P3M"),
                sku("gold_12m_1", "Gold (12 months)", 59_990_000, "P1Y")));
        // Products land in the list of their tab: two gold rows and one platinum row.
        await(() -> rows(activity, R.id.gold_productlist) == 2 && rows(activity, R.id.platinum_productlist) == 1);
        RecyclerView gold = activity.findViewById(R.id.gold_productlist);
        // The yearly gold plan is row 0 although it was delivered last.
        View yearly = gold.getChildAt(0);
        assertEquals("12 months / $59.99", text(yearly.findViewById(R.id.sku_title_and_price)));
        // 50 percent: twelve months at 59.99 against 12 × 9.99 = 119.88 costs about half.
        assertEquals(activity.getString(R.string.savePercentageLabel, 50), text(yearly.findViewById(R.id.sku_savings)));
        assertEquals("1 month / $9.99", text(gold.getChildAt(1).findViewById(R.id.sku_title_and_price)));
        View platinum = ((RecyclerView) activity.findViewById(R.id.platinum_productlist)).getChildAt(0);
        assertEquals("3 months / $44.99", text(platinum.findViewById(R.id.sku_title_and_price)));

        // A tap goes through ProductAdapter.onSkuSelected to the store's purchase flow, which the
        // BillingClient logs by product id.
        yearly.performClick();
        await(() -> TestSupport.logs("BillingClient").contains("launchBillingFlow: gold_12m_1"));
    }

    @Test
    public void purchaseIsAcknowledgedCachedOnceAndEachVerdictReturnsToMain() throws Exception {
        BillingActivity activity = open(extras());
        String fallback = props.getProperty("iabErrorUrlFallback");
        // Three verification answers, used in order by purchases 1, 2 and 3: a server error,
        // verified 1 and verified 0.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"customPayload\":{\"verified\":1,\"nextURL\":\"/welcome\"}}"));
        server.enqueue(new MockResponse().setBody("{\"customPayload\":{\"verified\":0,\"nextURL\":\"/sorry\"}}"));

        // The server error sends the page to the fallback URL with this order's id appended.
        assertEquals(fallback + "?orderid=GPA.1", buy(activity, 1).getStringExtra(RETURN_URL));
        await(() -> shown(activity, R.id.activity_billing_loadinglayout));
        // The screen stays in its loading layout with the verifying message.
        assertEquals(activity.getString(R.string.billing_verifyingAndProcessingPaymentMessage),
                text(activity.findViewById(R.id.activity_billing_txt_loading)));
        // The request body carries the order id, the purchase token and member id 5 from extras().
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("\"orderId\":\"GPA.1\"") && body.contains("\"purchaseToken\":\"token1\"")
                && body.contains("\"memberId\":5"));

        // The same purchase again is found in the cache: neither acknowledged nor sent again
        await(() -> cached() == 1);
        // The same purchase delivered again.
        repo().onPurchasesUpdated(OK, List.of(purchase(1)));
        TestSupport.idle();
        assertEquals(1, cached());
        // Still one request: the duplicate was not sent for verification.
        assertEquals(1, server.getRequestCount());
        // One acknowledgement in the whole test so far, so the duplicate was not acknowledged
        // again.
        assertEquals(List.of("startConnection", "acknowledgePurchase: token1"), TestSupport.logs("BillingClient"));

        // The verdicts lead to the configured success and failure URLs, not to the nextURL values
        // in the response bodies.
        assertEquals(props.getProperty("iabNextUrlSuccess"), buy(activity, 2).getStringExtra(RETURN_URL));
        assertEquals(props.getProperty("iabNextUrlFail"), buy(activity, 3).getStringExtra(RETURN_URL));
        props.setProperty("iabVerificationURL", "http://localhost:1/verify"); // nothing listens there
        Intent offline = buy(activity, 4);
        // An unreachable server ends like the server error: the fallback with this order's id.
        assertEquals(fallback + "?orderid=GPA.4", offline.getStringExtra(RETURN_URL));
        Main main = TestSupport.launchMain(offline).get();
        // Main launched with that Intent loads the return URL as its page.
        assertEquals(offline.getStringExtra(RETURN_URL), TestSupport.web(main).getLastLoadedUrl());
    }

    private static Intent buy(Activity activity, int n) throws Exception {
        repo().onPurchasesUpdated(OK, List.of(purchase(n)));
        // peek waits without taking the Intent; get then takes it, so the next buy only sees its
        // own.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static BillingActivity open(Intent intent) throws InterruptedException {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        // The billing layout appears once the store connection is set up.
        await(() -> shown(activity, R.id.activity_billing_billinglayout));
        TestSupport.idle(); // the set-up's product and purchase queries settle
        return activity;
    }

    private static Intent extras() {
        return new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class)
                .putExtra("com.quameren.memberId", 5).putExtra("com.quameren.memberLang", "en");
    }

    private static BillingRepository repo() {
        // The repository singleton for the member and language that extras() uses.
        return BillingRepository.Companion.getInstance(RuntimeEnvironment.getApplication(), 5, "en");
    }

    private static SkuDetails sku(String id, String title, long micros, String period) throws Exception {
        // The price text is the whole dollars of the micros with .99 appended: 59_990_000 gives
        // $59.99.
        return new SkuDetails(String.format("{'productId':'%s','type':'subs','title':'%s','price_amount_micros':%d,"
                + "'price':'$%d.99','subscriptionPeriod':'%s'}", id, title, micros, micros / 1_000_000, period));
    }

    private static Purchase purchase(int n) throws Exception {
        // Order GPA.n with token n, all for gold_1m_1, so purchases differ only by their number.
        return new Purchase(String.format("{'orderId':'GPA.%d','packageName':'com.quameren.wrapper.thaicupid','productId':"
                + "'gold_1m_1','purchaseTime':1700000000000,'purchaseToken':'token%d','autoRenewing':true}", n, n), "sig");
    }

    /** Counted off the main thread, as Room requires. */
    private static int cached() {
        // supplyAsync runs the query on the common pool and join waits for the count.
        return CompletableFuture.supplyAsync(() -> LocalBillingDb.Companion
                .getInstance(RuntimeEnvironment.getApplication()).purchaseDao().queryAll().size()).join();
    }

    private static int rows(Activity activity, int list) {
        RecyclerView view = activity.findViewById(list);
        // 0 while the list is not yet in the layout, so await can poll before the tab exists.
        return view == null ? 0 : view.getChildCount();
    }

    private static boolean shown(Activity activity, int layout) {
        for (int id : LAYOUTS) {
            // Any layout whose visibility differs from "is the wanted one" fails the check.
            if ((activity.findViewById(id).getVisibility() == View.VISIBLE) != (id == layout)) return false;
        }
        return true;
    }

    private static void message(Activity activity, int id, Object... args) throws InterruptedException {
        // Both the message layout and the formatted text must match, since the layout alone is
        // shared by every message.
        await(() -> shown(activity, R.id.activity_billing_messagelayout) && activity.getString(id, args)
                .equals(text(activity.findViewById(R.id.activity_billing_txt_genericmessage))));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper, frames included, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 20 ms main-looper time plus 10 ms real sleep, about 3 seconds of
        // real time, giving work on other threads a chance to finish.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
