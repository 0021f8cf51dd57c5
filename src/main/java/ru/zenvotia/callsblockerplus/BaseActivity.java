package ru.zenvotia.callsblockerplus;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvotia.callsblockerplus.utils.Utility;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme has to be set before calling super
        setTheme(Utility.getTheme(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the layout root's own layout params, so the
        // activity's content frame supplies them instead.
        View contentView = getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(contentView);
    }


    /**
     * Override if this activity uses a toolbar.
     */
    protected boolean useToolbar() {
        return false;
    }

}
