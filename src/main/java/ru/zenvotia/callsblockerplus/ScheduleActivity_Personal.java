/*
 * Hosts the personal schedule screen by copying the launching intent's extras (number, name,
 * schedule switch, from and till times, id, origin and group name) into the arguments of a
 * ScheduleFragmentPersonal placed in the schPersonalFragment container. The activity finishes at
 * once when it was started with no extras. The theme is set before super.onCreate so it applies to
 * the inflated views. The back key and the toolbar home item both hide the soft keyboard before
 * going back.
 */
package ru.zenvotia.callsblockerplus;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ru.zenvotia.callsblockerplus.fragmentssettings.ScheduleFragmentPersonal;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class ScheduleActivity_Personal extends AppCompatActivity {

    private void hideKeyboardAndGoBack() {
        Utility.hideKeyboard(this);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utility.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_personal_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String number = extras.getString("number");
            String name = extras.getString("name");
            String schsw = extras.getString("schsw");
            String schfrom = extras.getString("schfrom");
            String schtill = extras.getString("schtill");
            // Only the two time strings are trimmed, and a missing key stays null and is passed on
            // as null.
            if (schfrom != null) schfrom = schfrom.trim();
            if (schtill != null) schtill = schtill.trim();
            // getLong gives 0 when the id extra is absent.
            long id = extras.getLong("id");
            String fromwhere = extras.getString("fromwhere");
            String name_grp = extras.getString("name_grp");

            Fragment schPersonalFragment = new ScheduleFragmentPersonal();
            Bundle args = new Bundle();
            args.putString("number",number);
            args.putString("name",name);
            args.putString("schsw",schsw);
            args.putString("schfrom",schfrom);
            args.putString("schtill",schtill);
            args.putLong("id",id);
            args.putString("fromwhere", fromwhere);
            args.putString("name_grp", name_grp);

            schPersonalFragment.setArguments(args);

            // replace removes any fragment already in the container, so a second run of onCreate
            // still leaves a single schedule fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.schPersonalFragment, schPersonalFragment).commit();
        }
        else finish();
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = getLayoutInflater();
        // With a null parent the root element's layout attributes from the layout file are
        // ignored.
        View v = inflater.inflate(layoutResID, null);
        super.setContentView(v);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.preferences_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press of a held key, and the event still
        // goes on to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            hideKeyboardAndGoBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboardAndGoBack();
        }
        // Every item is reported as handled, including items other than home.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
