/*
 * Robolectric tests of the premium purchase, started from the drawer, the upgrade text and the pay
 * links of other screens. The BillingClient on the test classpath holds purchases a test adds with
 * addPurchaseForTest and clears with clearPurchasesForTest; with none added, the flow leaves the
 * app unpaid. Progress is read from MainPref: IS_INIT_PURCHASE_PROCEDURE while a flow runs, paid,
 * timeOfBuying and init_payprocedure. Billing and Room answer from other threads, so waitFor polls
 * with the main looper idling. The purchase store is static, so it is cleared before and after
 * every test.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenvotia.callsblockerplus.billingrepo.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium purchase: the flow from the screens on the unpaid billing stand-in, and a purchase the test adds. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The product id written into purchaseJson, which the app must recognise as the premium
     * purchase.
     */
    private static final String PREMIUM = "zenvotia_callblocker_activate_prem_functions_4";

    /**
     * JUnit makes a new instance for each test, so these fields are read again for every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences mainPref = app.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

    @Before
    public void noPurchase() {
        // Purchases added by an earlier test would otherwise still be owned.
        BillingClient.clearPurchasesForTest();
        // A country check an hour ago, as an earlier run left it: the starts make no country lookup.
        mainPref.edit().putString("", "DE").putLong("lastLaunchAppTime", System.currentTimeMillis() - 3600 * 1000L).apply();
    }

    @After
    public void clearPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (billing and Room answer from other threads too). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds; each round idles the looper so callbacks
        // posted from other threads run, and the final assert names what never happened.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static String purchaseJson(boolean acknowledged, long purchaseTime) {
        // One purchase of PREMIUM with token token-1; the tests vary only acknowledged and
        // purchaseTime, for example false and now, or true and four days back.
        return "{\"productIds\":[\"" + PREMIUM + "\"],\"purchaseState\":0,\"purchaseToken\":\"token-1\","
                + "\"purchaseTime\":" + purchaseTime + ",\"acknowledged\":" + acknowledged + "}";
    }

    private boolean flowStarted() {
        // Written true when a purchase flow starts; a billing error sets it false again.
        return mainPref.getBoolean("IS_INIT_PURCHASE_PROCEDURE", false);
    }

    private boolean paid() {
        return mainPref.getBoolean("paid", false);
    }

    private static boolean hasChild(ViewGroup group, Class<?> type) {
        // Looks at direct children only, which is where the main screen puts its banner.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean showsText(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the given one.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void assertStillUnpaid(MainActivity main) {
        // Unpaid means paid is false, the ad layout is visible and holds a banner, and the no-ads
        // drawer item is shown.
        assertFalse(paid());
        ViewGroup adLayout = main.findViewById(R.id.ad_layout_mainactivity);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertTrue(hasChild(adLayout, AdView.class));
        assertTrue(main.navView.getMenu().findItem(R.id.nav_no_ads).isVisible());
    }

    @Test
    public void noAdsItemInTheDrawerStartsTheFlowTheStandInAnswersUnpaidAndABillingErrorShowsOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(flowStarted());

        main.navView.getMenu().performIdentifierAction(R.id.nav_no_ads, 0);
        // The drawer item starts the flow on another thread, hence the wait.
        waitFor("purchase flow started", this::flowStarted);
        idle();
        assertStillUnpaid(main);

        // The repository's connection-error broadcast, twice in a row: one message (throttle and one-shot flag).
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent("ACTION_BILLING_CONNECTION_ERROR"));
        app.sendBroadcast(new Intent("ACTION_BILLING_CONNECTION_ERROR"));
        idle();
        // Exactly one new toast for two broadcasts, and the flow flag is false afterwards.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_message_purchase), ShadowToast.getTextOfLatestToast());
        assertFalse(flowStarted());
    }

    @Test
    public void upgradeTextAndThePayLinksOfOtherScreensStartTheFlowAndPremiumStaysRefused() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        first.get().findViewById(R.id.full_version_ma).performClick();
        waitFor("flow from the upgrade text", this::flowStarted);
        assertStillUnpaid(first.get());
        // The first main screen is taken down before the other screens are built.
        first.pause().stop().destroy();

        // Group screen: the schedule is premium-only, its refusal dialog leads to the purchase too.
        Intent openGroup = new Intent(app, GroupActivity.class).putExtra("title", "Friends").putExtra("direction", "in");
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, openGroup).setup().get();
        // The schedule menu of a group screen opened with a title and direction in is refused for
        // an unpaid app, with a dialog showing the paid-version text.
        shadowOf(group).clickMenuItem(R.id.action_schedule);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertTrue(showsText(refusal.getWindow().getDecorView(), app.getString(R.string.pref_paid_version_summary)));
        // The dialog's positive button makes the group screen start the main screen, which
        // followPayLink then follows.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        followPayLink(group);

        // The arrays pair up by index: screen i shows pay link payLinks[i], and openGroup comes
        // back to check the group screen's own link.
        Intent[] screens = {new Intent(app, SettingsActivity.class), new Intent(app, ScheduleActivity.class), openGroup,
                new Intent(app, WhitelistActivity.class)};
        int[] payLinks = {R.id.full_version_set, R.id.full_version_sa, R.id.full_version_ga, R.id.full_version_wl};
        for (int i = 0; i < screens.length; i++) {
            // The class is taken from the intent's component, so one loop builds four different
            // activity types.
            Class<? extends Activity> type = Class.forName(screens[i].getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, screens[i]).setup().get();
            View payLink = screen.findViewById(payLinks[i]);
            assertEquals(View.VISIBLE, payLink.getVisibility());
            payLink.performClick();
            followPayLink(screen);
        }
    }

    /** The screen hands over to MainActivity, whose resume starts the flow; the stand-in leaves the app unpaid. */
    private void followPayLink(Activity screen) throws InterruptedException {
        // The MainActivity intent may come after other starts, so those are skipped; with none
        // found the assert names the screen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null && (next.getComponent() == null
                || !MainActivity.class.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(screen).getNextStartedActivity(); // what the screen started before (permission requests)
        }
        assertNotNull(screen.getClass().getSimpleName(), next);
        assertTrue(screen.isFinishing());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor("flow from " + screen.getClass().getSimpleName(), this::flowStarted);
        // The default true makes this pass only if the key was written false by the time the flow
        // started.
        assertFalse(mainPref.getBoolean("init_payprocedure", true));
        idle();
        assertStillUnpaid(main.get());
        main.pause().stop().destroy();
    }

    @Test
    public void flowForAPurchaseTheTestAddedEndsAcknowledgedPaidWithThanksAndNoAds() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertStillUnpaid(main);
        String json = purchaseJson(false, System.currentTimeMillis());
        // The purchase is added unacknowledged before the tap, so the flow finds it and must
        // acknowledge it.
        BillingClient.addPurchaseForTest(json, "test-signature");

        main.findViewById(R.id.full_version_ma).performClick();
        waitFor("paid", this::paid);
        idle();
        // The flow path acknowledges the purchase, thanks the user, keeps timeOfBuying and removes
        // the ads and the no-ads item.
        assertTrue(ownedPurchase().isAcknowledged());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.thank_you_for_purchase)));
        assertTrue(mainPref.contains("timeOfBuying"));
        assertEquals(View.GONE, main.findViewById(R.id.ad_layout_mainactivity).getVisibility());
        assertFalse(main.navView.getMenu().findItem(R.id.nav_no_ads).isVisible());
        // The signature is not one of the app's key, and the purchase path does not verify it.
        assertFalse(Security.INSTANCE.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, json, "test-signature"));

        // The next start is a paid one: no upgrade text, no banner.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, again.findViewById(R.id.full_version_ma).getVisibility());
        assertFalse(hasChild(again.findViewById(R.id.ad_layout_mainactivity), AdView.class));
    }

    @Test
    public void purchaseOnlyAQueryFindsIsAcknowledgedAndMakesTheAppPaidWithoutThanks() throws Exception {
        BillingClient.addPurchaseForTest(purchaseJson(false, System.currentTimeMillis()), "test-signature");

        // The first start queries purchases and acknowledges the one it finds; the second start
        // then reads paid.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("acknowledged", () -> ownedPurchase().isAcknowledged());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("paid", this::paid);
        idle();
        // Without a flow the user started, there is no thanks toast and no timeOfBuying.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.thank_you_for_purchase)));
        assertFalse(mainPref.contains("timeOfBuying"));
        assertFalse(again.navView.getMenu().findItem(R.id.nav_no_ads).isVisible());
    }

    /** The one purchase the stand-in holds, as a query answers it. */
    private Purchase ownedPurchase() {
        List<Purchase> owned = new ArrayList<>();
        // A separate client queries INAPP purchases; its listener does nothing, since only the
        // query's answer is used.
        BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build()
                .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (result, purchases) -> owned.addAll(purchases));
        idle();
        // The answer arrives during the idle, and exactly one purchase must be owned.
        assertEquals(1, owned.size());
        return owned.get(0);
    }

    @Test
    public void purchaseCheckOnReturnFromTheFlowRunsTheThreeDayCheckAsTheRemoteConfigFlagSetsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Copied from the remote config (its defaults: off) into MainPref, where the check reads it.
        assertTrue(mainPref.contains("callsblocker_enabledCheckPremiumAfter3Days"));
        // The flag must be present and false after the first start; the true default makes a
        // missing or true value fail.
        assertFalse(mainPref.getBoolean("callsblocker_enabledCheckPremiumAfter3Days", true));

        controller.get().navView.getMenu().performIdentifierAction(R.id.nav_no_ads, 0);
        waitFor("purchase flow started", this::flowStarted);
        idle();
        assertFalse(paid());

        // While the store screen is open: the flag is switched on and the store holds a purchase
        // acknowledged four days ago. Back in the app, the purchases are queried again.
        mainPref.edit().putBoolean("callsblocker_enabledCheckPremiumAfter3Days", true).apply();
        // The purchase time is 96 hours back, 345,600,000 ms, so it is four days old and past the
        // three-day check.
        BillingClient.addPurchaseForTest(purchaseJson(true, System.currentTimeMillis() - 96L * 3600 * 1000), "test-signature");
        // pause then resume acts as the return from the store screen: the flow flag is cleared and
        // the new query makes the app paid.
        controller.pause().resume();
        assertFalse(flowStarted());
        waitFor("paid after the return", this::paid);
    }
}
