/*
 * Shows the schedule settings screen by placing a ScheduleFragment into the schFragment container.
 * For users who have not paid, it also shows a full-version link and one banner ad; stored flags
 * pick between the Yandex and AdMob banner. Both the toolbar home item and the back key hide the
 * keyboard before going back.
 */
package ru.zenvotia.callsblockerplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;

import ru.zenvotia.callsblockerplus.fragmentssettings.ScheduleFragment;
import ru.zenvotia.callsblockerplus.utils.AdsUtility;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class ScheduleActivity extends AppCompatActivity {

    /**
     * Read from "MainPref" when choosing the ad provider, so it must be assigned before loadAds
     * runs.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utility.getTheme(this));
        super.onCreate(savedInstanceState);


        setContentView(R.layout.schedule_layout);
        preferences = getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        Context context = getApplicationContext();

        loadAds(context);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.schFragment, new ScheduleFragment())
                .commit();

    }

    protected boolean useToolbar() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preferences_menu, menu);
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {

        // The layout is inflated with no parent and the finished view is passed on.
        View contentView = getLayoutInflater().inflate(layoutResID, null);

        super.setContentView(contentView);
    }

    /**
     * Static entry point that lets code outside the class start the private payment flow.
     */
    public static void onPaymentClick(ScheduleActivity activity, View view) {
        activity.openPayment(view);
    }

    private void openPayment(View view) {
        Utility.callMainActivityForInitPay(ScheduleActivity.this);
    }

    private void loadAds(Context context) {

        if (!Utility.isPaid(context)) {
            try {
                TextView fullVer = findViewById(R.id.full_version_sa);
                fullVer.setVisibility(View.VISIBLE);
                fullVer.setOnClickListener(new SchedulePurchaseClickListener(this));


                RelativeLayout adContainer = findViewById(R.id.ad_layout_scheduleactivity);

                // If any one of the three flags is true, the Yandex banner is used; each flag
                // defaults to false, which gives the AdMob banner.
                if (preferences.getBoolean("isShowYandexOnlyInOFAC", false) ||
                        preferences.getBoolean("isShowYandexOnlyInRussia", false) ||
                        preferences.getBoolean("showYandexAdInsteadOfAdmob", false)) {
                    Logger.d("GGR_1 COU_ yandex banner");
                    AdsUtility.getInstance().adYandexBanner(context, adContainer);
                } else {
                    Logger.d("GGR_1 COU_ google banner");
                    AdsUtility.getInstance().adMobBanner(context, adContainer, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdSize.BANNER);
                }

            } catch (Exception e) {
                Logger.e("DEB_" + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dismissAndGoBack();
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }

    /**
     * Callback to process "keyDown" events from the keyboard.  We use this
     * to capture the back key, hide the keyboard and go back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key event of a press acts; auto-repeat events with a repeat count above
        // zero are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dismissAndGoBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dismissAndGoBack() {
        // The keyboard is hidden before leaving, so it does not stay open over the previous
        // screen.
        Utility.hideKeyboard(this);
        onBackPressed();
    }
}
