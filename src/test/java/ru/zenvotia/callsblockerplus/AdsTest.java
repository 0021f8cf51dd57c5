/*
 * Checks, under Robolectric, how screens for unpaid users choose between the AdMob banner and the
 * Yandex one, which interstitial unit they load, and how the country check fills MainPref. Some
 * tests seed MainPref with the result of an earlier check through earlierCountryCheck. Others
 * start a loopback HttpServer and write its links into MainPref, so the app's own lookup reaches
 * it. The server logs each request in asked and answers from countryAnswer. Posted UI work runs
 * when the main looper is idled, and waitFor polls for results of work that finishes off the test
 * thread.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenvotia.callsblockerplus.utils.AdsUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads for unpaid users: the banners of the screens, the full-screen ads, and the country check that picks the network. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One hour in milliseconds, used to age lastLaunchAppTime. One hour back keeps a stored check
     * recent, so the tests expect no new lookup. Four hours back makes the next check look the
     * country up again.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Each test reads and writes the same MainPref file that the app reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences mainPref = app.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

    /** Country lookup served on the loopback address: /ip answers an address, /country?ip= the country JSON. */
    private HttpServer server;
    /**
     * Request URIs in arrival order. It is synchronized because the server's dispatch thread
     * appends while the test thread reads.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * Body served for /country, volatile so that a value the test sets is seen by the server
     * thread. When it is null, answer replies 500 with no body, which makes the lookup fail.
     */
    private volatile String countryAnswer;

    @Before
    public void unpaid() {
        // Clears purchases before every test, so the app treats the user as unpaid and shows ads.
        BillingClient.clearPurchasesForTest();
    }

    @After
    public void stopServer() {
        // Only the lookup tests start a server, so it can be null here.
        if (server != null) {
            // Delay 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void startServer() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /ip always answers "client-1", which the app then appends to the country link, for
        // example "/country?ip=client-1".
        server.createContext("/ip", exchange -> answer(exchange, "client-1"));
        server.createContext("/country", exchange -> answer(exchange, countryAnswer));
        server.start();
        // Builds the base URL from the host and port the server actually bound.
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // Replaces the lookup links the app reads from MainPref, so its requests come here. The
        // country link ends in "ip=" so the fetched address completes it.
        mainPref.edit().putString("def_link_fetch_ip", base + "/ip")
                .putString("def_link_fetch_country_by_ip", base + "/country?ip=").apply();
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        // Logs the request before answering, so failed lookups still count in asked.
        asked.add(exchange.getRequestURI().toString());
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // For a null body the status is 500 and the length is -1, which means no body at all.
        // Otherwise the status is 200 with the exact byte length.
        exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : bytes.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted work such as attaching a
        // banner happens before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds in all. A final check then fails with
        // the given message.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** What the country check of an earlier run left in MainPref: the country, an hour ago, and the remote switch. */
    private void earlierCountryCheck(String country, boolean yandexOnlyInRussia) {
        // Sets lastLaunchAppTime an hour back, so the app takes the stored country as recent and
        // does not look it up again.
        mainPref.edit().putString("", country).putLong("lastLaunchAppTime", System.currentTimeMillis() - HOUR)
                .putBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", yandexOnlyInRussia).apply();
    }

    /**
     * Looks at direct children only, not deeper descendants.
     */
    private static boolean hasChild(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches only the whole text of a TextView, not a part of it.
     */
    private static boolean showsText(View view, String text) {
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

    private void assertBanners(Class<? extends View> banner) throws Exception {
        // The screens and adLayouts arrays run in parallel: screens[i] must show its banner inside
        // adLayouts[i]. GroupActivity needs its title and direction extras to start.
        Intent[] screens = {new Intent(app, MainActivity.class), new Intent(app, SettingsActivity.class),
                new Intent(app, ScheduleActivity.class),
                new Intent(app, GroupActivity.class).putExtra("title", "Friends").putExtra("direction", "in"),
                new Intent(app, WhitelistActivity.class)};
        int[] adLayouts = {R.id.ad_layout_mainactivity, R.id.ad_layout_settingsactivity, R.id.ad_layout_scheduleactivity,
                R.id.ad_layout_groupactivity, R.id.ad_layout_wlactivity};
        for (int i = 0; i < screens.length; i++) {
            // Takes the activity class from the intent's component, so buildActivity creates the
            // right type with that intent.
            Class<? extends Activity> type = Class.forName(screens[i].getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives create, start, postCreate, resume and visible.
            Activity screen = Robolectric.buildActivity(type, screens[i]).setup().get();
            idle();
            ViewGroup adLayout = screen.findViewById(adLayouts[i]);
            assertTrue(type.getSimpleName() + " shows " + banner.getSimpleName(), hasChild(adLayout, banner));
        }
    }

    @Test
    public void unpaidScreensShowTheAdMobBannerOrTheYandexOneWhereTheCountryFlagsSaySo() throws Exception {
        // A non-Russian country with the Russia-only switch on must give the AdMob banner on every
        // screen.
        earlierCountryCheck("DE", true);
        assertBanners(AdView.class);
        // The default of true means the assert passes only if the app stored false.
        assertFalse(mainPref.getBoolean("isShowYandexOnlyInRussia", true));

        // The same screens, now with a stored Russian country, must show the Yandex banner.
        earlierCountryCheck("RU", true);
        assertBanners(BannerAdView.class);
        // The default of false means the assert passes only if the app stored true.
        assertTrue(mainPref.getBoolean("isShowYandexOnlyInRussia", false));
    }

    @Test
    public void whitelistShowsTheInterstitialAndTheGroupLimitOffersTheRewardedAd() throws Exception {
        earlierCountryCheck("DE", false);
        WhitelistActivity whitelist = Robolectric.buildActivity(WhitelistActivity.class).setup().get();
        idle();
        // Reads the activity's private interstitialAd field to check which unit id it loaded.
        InterstitialAd interstitial = ReflectionHelpers.getField(whitelist, "interstitialAd");
        assertEquals("ca-app-pub-0000000000000000/1111111111", interstitial.getAdUnitId());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The floating button opens the add menu. The test then idles until the latest dialog
        // shows the create-group entry.
        main.findViewById(R.id.fab).performClick();
        String createGroup = app.getString(R.string.create_group);
        waitFor("add menu", () -> {
            idle();
            return ShadowDialog.getLatestDialog() != null
                    && showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), createGroup);
        });
        // The list has counted three groups: the free limit. Creating another one offers a rewarded video.
        mainPref.edit().putInt("number_of_groups_current", 3).apply();
        // Clicks item 0 of the menu's list. With the stored count at three, the test expects the
        // rewarded-video offer.
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        menu.performItemClick(null, 0, 0);
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(showsText(offer.getWindow().getDecorView(), app.getString(R.string.to_create_another_group)));
        ((AlertDialog) offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the offer must raise the paid count from 3 to 4. The default of 3 makes an
        // unwritten value fail.
        assertEquals(4, mainPref.getInt("number_of_groups_that_paid", 3));
    }

    @Test
    public void countryLookupOfTheFirstStartPicksTheYandexBannerOnTheNext() throws Exception {
        startServer();
        // The lookup will report Russia.
        countryAnswer = "{\"country_code2\":\"RU\"}";
        // Only create() runs here. The rest of the lifecycle waits until the background lookup has
        // stored the country.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
        // The lookup runs beside the start; the start goes on once it has read the test's links.
        waitFor("country stored", () -> "RU".equals(mainPref.getString("", null)));
        // Completes the lifecycle the first start skipped.
        first.start().postCreate(null).resume().visible();
        idle();
        // Exactly two requests, in order: the address first, then the country with that address
        // appended.
        assertEquals(Arrays.asList("/ip", "/country?ip=client-1"), asked);
        // The switch is still off on this first start, so the stored Russian country alone still
        // gives the AdMob banner.
        assertTrue(hasChild(first.get().findViewById(R.id.ad_layout_mainactivity), AdView.class));

        // The remote switch "Yandex only in Russia" on, as MainPref holds it for the next start.
        mainPref.edit().putBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", true).apply();
        // The next start reads the stored country and the switch, which now select the Yandex
        // banner.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(mainPref.getBoolean("isShowYandexOnlyInRussia", false));
        assertTrue(hasChild(next.findViewById(R.id.ad_layout_mainactivity), BannerAdView.class));
        // The stored check is recent, so asked keeps the first start's two requests.
        assertEquals("no new lookup within three hours", 2, asked.size());
    }

    @Test
    public void countryCheckSetsTheOfacFlagAndFallsBackToTheCarrierCountryWhenTheLookupFails() throws Exception {
        startServer();
        // Both remote switches are on, so the check sets whichever flag the country calls for.
        mainPref.edit().putBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", true)
                .putBoolean("showYandexAdInsteadOfAdmobOnlyInOFAC", true).apply();
        countryAnswer = "{\"country_code2\":\"CU\"}";
        // Runs the country check directly, without any activity.
        AdsUtility.getInstance().checkAmInDeniedCountryForGoogle(app, mainPref);
        // The check finishes in the background, so the test idles and polls for the flag.
        waitFor("OFAC flag", () -> {
            idle();
            return mainPref.getBoolean("isShowYandexOnlyInOFAC", false);
        });
        assertEquals("CU", mainPref.getString("", null));
        // The country is not Russia, so the Russia flag is stored as false; the default of true
        // proves it was written.
        assertFalse(mainPref.getBoolean("isShowYandexOnlyInRussia", true));

        // Four hours later the lookup runs again and fails: the carrier's country (lower case) is used.
        countryAnswer = null;
        // Gives the emulated carrier the country code "by", in lower case.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("by");
        // Ages the last check past its re-check period, so the next call looks the country up
        // again.
        mainPref.edit().putLong("lastLaunchAppTime", System.currentTimeMillis() - 4 * HOUR).apply();
        AdsUtility.getInstance().checkAmInDeniedCountryForGoogle(app, mainPref);
        waitFor("Russia flag from the carrier", () -> {
            idle();
            return mainPref.getBoolean("isShowYandexOnlyInRussia", false);
        });
        // After the failed lookup, the stored country is the text "null", while the carrier's code
        // still decides the Russia flag.
        assertEquals("null", mainPref.getString("", null));
        // Four requests, two for each check. The failed /country request is counted because answer
        // logs it before replying.
        assertEquals(4, asked.size());
        // The second check clears the OFAC flag that the first one set.
        assertFalse(mainPref.getBoolean("isShowYandexOnlyInOFAC", true));
    }
}
