/*
 * Shows whitelist entries in a RecyclerView whose rows can be filtered by text and selected
 * through a flip icon. The caller's list serves as the displayed list and filter changes it in
 * place. A copy taken at construction holds the full set, and each bind maps positions back to
 * that copy for selection. Each bind starts an IconLoad task on the shared thread pool, sets the
 * labels and attaches listener objects. Those listeners call the static dispatch methods, which
 * reach private handlers that notify WhitelistActivity and then flip the icon to the selection
 * state it left.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.WhitelistActivity;
import ru.zenvotia.callsblockerplus.models.WhiteNumber;
import ru.zenvotia.callsblockerplus.ui.FlipView;
import ru.zenvotia.callsblockerplus.utils.IconLoad;

public class WhitelistActivityAdapter extends SelectableAdapter<WhitelistActivityAdapter.WhitelistViewHolder> {

    /**
     * This is the caller's list itself, not a copy. Filter clears and refills it, so the caller
     * sees the filtered contents as well.
     */
    private final List<WhiteNumber> displayedItems;
    /**
     * Snapshot taken at construction. Filter always searches this snapshot, so items added to the
     * caller's list afterwards are not found.
     */
    private final ArrayList<WhiteNumber> allItems;
    private final Context context;
    /**
     * Stored as a plain Activity; each handler checks it is a WhitelistActivity before casting and
     * calling it.
     */
    private final Activity activity;
    /**
     * When false, each bind draws the row's name and number in gray.
     */
    boolean enabled;

    public WhitelistActivityAdapter(Context context, List<WhiteNumber> items, WhitelistActivity activity, boolean enable) {
        displayedItems = items;
        allItems = new ArrayList<>();
        allItems.addAll(items);
        this.context = context;
        this.activity = activity;
        this.enabled = enable;
    }

    /**
     * Caches the row views from whitelist_activity_row, looked up once by id, so binding does not
     * repeat findViewById.
     */
    static class WhitelistViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView nameView;
        TextView numberView;
        LinearLayout rowLayout;
        FlipView flipView;
        AppCompatImageView frontImage;

        WhitelistViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            nameView = itemView.findViewById(R.id.name_wl);
            numberView = itemView.findViewById(R.id.number_wl);
            rowLayout = itemView.findViewById(R.id.rl_row_wl);
            flipView = itemView.findViewById(R.id.contact_icon_flip_wl);
            frontImage = itemView.findViewById(R.id.imageview_front);
        }

    }

    private WhiteNumber getItem(int pos) {
        return displayedItems.get(pos);
    }

    /**
     * Rebuilds the displayed list from allItems. An empty query restores every item. Otherwise an
     * item is kept when its name or number, lowercased in the default locale, contains the
     * lowercased query. Example: the query "12" keeps an entry numbered "+7123".
     */
    public void filter(String text) {
        String newText = text.toLowerCase(Locale.getDefault());
        displayedItems.clear();
        if (newText.length() == 0) {
            displayedItems.addAll(allItems);
        } else {
            for (WhiteNumber d : allItems) {
                if (d.getName().toLowerCase(Locale.getDefault()).contains(newText) || d.getNumber().toLowerCase(Locale.getDefault()).contains(newText)) {
                    displayedItems.add(d);
                }
            }
        }
        // A whole-list refresh is used because any number of rows may have been added or removed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (displayedItems == null) ? 0 : displayedItems.size();
    }

    @Override
    public void onBindViewHolder(final WhitelistViewHolder holder, final int position) {
        // Reads the holder's current adapter position instead of the position argument and uses it
        // for every lookup below.
        final int pos = holder.getAdapterPosition();
        final String name = this.getItem(pos).getName();
        final String number = this.getItem(pos).getNumber();
        final long id = this.getItem(pos).getId();
        final String srt = this.getItem(pos).getSrt();

        // Position in the unfiltered list, used for selection state
        final int realPos = (allItems.equals(displayedItems)) ?
                pos :
                allItems.indexOf(displayedItems.get(pos));

        // The icon lookup runs off the main thread on the shared pool; IconLoad gets the number,
        // the srt value and the front image view.
        new IconLoad(this.context, number, srt, holder.frontImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        bindContactLabels(this.context, holder.nameView, holder.numberView, name, number, srt);

        // Sets the icon side from the selection stored for realPos, so a recycled holder does not
        // keep the previous row's state.
        holder.flipView.flipSilently(isSelected(realPos));
        // All three listeners capture realPos, so clicks use the same unfiltered index as
        // selection. Example: with allItems [A, B, C] and the filter showing only [C], the row at
        // pos 0 gets realPos 2.
        holder.flipView.setOnClickListener(new WhitelistItemSelectClickListener(this, realPos, id, number, name, holder));
        holder.rowLayout.setOnClickListener(new WhitelistItemClickListener(this, realPos, id, number, name, holder));
        holder.rowLayout.setOnLongClickListener(new WhitelistLongClickListener(this, realPos));

        // Applies gray text while the list is disabled.
        if (!enabled) {
            setTextGray(holder.nameView, holder.numberView);
        }
    }

    @Override
    @NonNull
    public WhitelistViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.whitelist_activity_row, viewGroup, false);
        return new WhitelistViewHolder(view, viewGroup.getContext());
    }
    
    /**
     * When srt equals the fixed marker string, ignoring case, the row shows the name and the
     * number. The number line is hidden when it equals the name, ignoring case. For any other srt
     * only the name line is shown, as the num_starts_with text, a space, the name and an ellipsis.
     */
    private void bindContactLabels(Context context, TextView name_txt, TextView number_txt, String name, String number, String srt) {
        if (">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf".equalsIgnoreCase(srt)) {
            if (name.equalsIgnoreCase(number)) {
                number_txt.setVisibility(View.GONE);
            } else {
                number_txt.setVisibility(View.VISIBLE);
            }
            name_txt.setText(name);
            number_txt.setText(number);
        } else {
            number_txt.setVisibility(View.GONE);
            name_txt.setText(context.getResources().getString(R.string.num_starts_with) + " " + name + "...");
        }
    }

    /**
     * Each view is checked for null before it is recolored.
     */
    private void setTextGray(TextView name_txt, TextView number_txt) {
        if (name_txt != null) name_txt.setTextColor(Color.GRAY);
        if (number_txt != null) number_txt.setTextColor(Color.GRAY);

    }

    /**
     * Lets WhitelistActivity handle the long press, then always returns false, so the press is
     * reported as not consumed.
     */
    private boolean handleItemLongClick(int pos, View v) {
        if ((activity != null) && (activity instanceof WhitelistActivity)) {
            ((WhitelistActivity) activity).onLongListItemClickCustom(pos);
        }
        return false;
    }

    /**
     * Row click: reports to the activity with the selection flag false. If the activity is no
     * longer in action mode, the icon is set to its unselected side. Otherwise it flips to the
     * state the activity just stored for pos. The activity call must come first, or the icon would
     * show the old selection.
     */
    private void handleItemClick(int pos, long id, String number, String name, WhitelistViewHolder holder, View view) {
        if ((activity != null) && (activity instanceof WhitelistActivity)) {
            ((WhitelistActivity)activity).onListItemClickCustom(view, pos, id, number, name, false);
            if (!WhitelistActivity.getActionMode()) {
                holder.flipView.flipSilently(false);
            } else {
                holder.flipView.flip(isSelected(pos));
            }
        }
    }

    /**
     * Icon click: reports with the flag true, then always flips to the selection the activity has
     * just updated for pos.
     */
    private void handleItemSelect(int pos, long id, String number, String name, WhitelistViewHolder holder, View view) {
        if ((activity != null) && (activity instanceof WhitelistActivity)) {
            ((WhitelistActivity)activity).onListItemClickCustom(view, pos, id, number, name, true);

            holder.flipView.flip(isSelected(pos));
        }
    }
    
    /**
     * Static entry points used by the listener classes; each one only calls the matching private
     * handler on the given adapter.
     */
    public static boolean dispatchItemLongClick(WhitelistActivityAdapter adapter, int position, View v) {
            return adapter.handleItemLongClick(position, v);
        }
    public static void dispatchItemClick(WhitelistActivityAdapter adapter, int position, long id, String number, String name, WhitelistViewHolder holder, View view) {
            adapter.handleItemClick(position, id, number, name, holder, view);
        }
    public static void dispatchItemSelect(WhitelistActivityAdapter adapter, int position, long id, String number, String name, WhitelistViewHolder holder, View view) {
            adapter.handleItemSelect(position, id, number, name, holder, view);
        }
}
