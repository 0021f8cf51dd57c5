/*
 * Binds cursor rows into views inflated from the given layout, letting SimpleCursorAdapter fill
 * the from/to columns first. The first time a view is bound, it caches the name3 and number3
 * TextViews in a ViewHolder tag and colours both white or black according to the "app_theme"
 * preference read through MultiprocessPreferences. newView inflates the layout without attaching
 * it to the parent, leaving the list to add the row itself.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;

public class CustomSimpleCursorAdapter extends SimpleCursorAdapter {
    private final int layoutResId;
    /**
     * The constructor's context supplies the colour resources, not the context passed to bindView.
     */
    private final Context context;

    public CustomSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.layoutResId = layout;
        this.context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ViewHolder holder = (ViewHolder) view.getTag();
        // The tag is null only on a view's first bind, so the colour is chosen once per view; a
        // recycled view keeps its earlier colour even if the preference changes later.
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = view.findViewById(R.id.name3);
            holder.numberView = view.findViewById(R.id.number3);

            // A missing preference counts as "dark_theme", the comparison ignores case, and any
            // other value gives black text.
            boolean isDarkTheme = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme");
            if (isDarkTheme) {
                holder.nameView.setTextColor(this.context.getResources().getColor(R.color.white));
                holder.numberView.setTextColor(this.context.getResources().getColor(R.color.white));
            }
            else {
                holder.nameView.setTextColor(this.context.getResources().getColor(android.R.color.black));
                holder.numberView.setTextColor(this.context.getResources().getColor(android.R.color.black));
            }

            view.setTag(holder);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater service is unavailable, null is returned instead of a view.
        return inflater != null ? inflater.inflate(layoutResId, parent, false) : null;
    }

    /**
     * Stored as the row view's tag; bindView uses its presence to tell a view that has already
     * been set up.
     */
    static class ViewHolder {
        TextView nameView;
        TextView numberView;
    }
}
