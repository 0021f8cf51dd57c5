/*
 * Shows a filterable list of group numbers in a RecyclerView and forwards row and icon taps to the
 * activity when it is a GroupActivity. The constructor snapshots the given list into allNumbers,
 * while filter clears and refills the caller's own list object from that snapshot. Each bind maps
 * the visible row back to its index in the snapshot and gives that index to the click listeners,
 * so selection in SelectableAdapter is kept per unfiltered position. A flip icon reflects
 * selection, and the text is drawn with or without strike-through for the whole list.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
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

import ru.zenvotia.callsblockerplus.GroupActivity;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.models.GroupNumber;
import ru.zenvotia.callsblockerplus.ui.FlipView;
import ru.zenvotia.callsblockerplus.utils.IconLoad;

public class GroupActivityAdapter extends SelectableAdapter<GroupActivityAdapter.GroupViewHolder> {

    /**
     * Same list object the caller passed in; filter mutates it in place, so the caller sees the
     * filtered contents too.
     */
    private final List<GroupNumber> numbers;
    /**
     * Copy taken once in the constructor; later additions to the caller's list never reach it, and
     * filter always rebuilds from it.
     */
    private final ArrayList<GroupNumber> allNumbers;
    private final Context context;
    private final Activity activity;
    private boolean strikeThrough = false;
    private String direction = "in";             // Possible Options "in" and "out"

    public GroupActivityAdapter(Context c, List<GroupNumber> numbers, Activity a, String strike, String direction) {
        this.numbers = numbers;
        this.allNumbers = new ArrayList<>();
        this.allNumbers.addAll(numbers);
        this.context = c;
        this.activity = a;
        this.direction = direction;
        // strike must be non-null; only "1" (any case) turns strike-through on, and any other
        // value leaves it off.
        if (strike.equalsIgnoreCase("1")) this.strikeThrough = true;
    }

    /**
     * The activity is called first, so a selection change it makes is already visible to
     * isSelected(p); outside selection mode the icon is set to false without the animated flip,
     * inside it flips to the new state.
     */
    void onItemClick(int p, long id, String number, String name, GroupViewHolder itemLayoutView, View v) {
        if (activity != null && activity instanceof GroupActivity) {
            ((GroupActivity) activity).onListItemClickCustom(v, p, id, number, name, false);
            if (!GroupActivity.getActionMode()) {         // if mode of selection of items is disabled
                itemLayoutView.iconFlip.flipSilently(false);
            } else {
                itemLayoutView.iconFlip.flip(isSelected(p));
            }
        }
    }

    /**
     * Taps on the icon itself pass true as the last argument, and the icon always animates to the
     * selection state of p after the activity has handled the tap.
     */
    void onSelectClick(int p, long id, String number, String name, GroupViewHolder itemLayoutView, View v) {
        if (activity != null && activity instanceof GroupActivity) {
            ((GroupActivity) activity).onListItemClickCustom(v, p, id, number, name, true);
            itemLayoutView.iconFlip.flip(isSelected(p));
        }
    }

    /**
     * Always returns false, whatever the activity does with the long click.
     */
    boolean onItemLongClick(int p, long id, View v) {
        if (activity != null) {
            if (activity instanceof GroupActivity) {
                ((GroupActivity) activity).onLongListItemClickCustom(p, id);
            }
        }

        return false;
    }

    /**
     * When srt matches the fixed marker string (case-insensitive), the row shows name and number
     * and hides the number if it equals the name; for any other srt the number line is hidden and
     * the name follows the num_starts_with text, e.g. name "123" shows that text, a space, then
     * "123...".
     */
    private void bindTexts(Context contextGrVH, TextView nameViewGrVH, TextView numberViewGrVH, String name, String number, String srt) {
        if (">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf".equalsIgnoreCase(srt)) {
            if (name.equalsIgnoreCase(number)) {
                numberViewGrVH.setVisibility(View.GONE);
            } else {
                numberViewGrVH.setVisibility(View.VISIBLE);
            }
            nameViewGrVH.setText(name);
            numberViewGrVH.setText(number);
        } else {
            numberViewGrVH.setVisibility(View.GONE);
            nameViewGrVH.setText(contextGrVH.getResources().getString(R.string.num_starts_with) + " " + name + "...");
        }
    }

    /**
     * Case-insensitive substring match on name or number under the default locale; an empty query
     * restores every snapshot entry, and query must be non-null. Example: snapshot numbers "555"
     * and "777" with query "77" keeps only the second.
     */
    public void filter(String query) {
        String q = query.toLowerCase(Locale.getDefault());
        numbers.clear();
        if (q.length() == 0) {
            numbers.addAll(allNumbers);
        } else {
            for (GroupNumber number : allNumbers) {
                if (number.getName().toLowerCase(Locale.getDefault()).contains(q) || number.getNumber().toLowerCase(Locale.getDefault()).contains(q)) {
                    numbers.add(number);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (numbers == null) return 0;
        return numbers.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder groupViewHolder, int i) {

        // The position is read from the holder; the listeners below capture the row's position in
        // the unfiltered list, which GroupActivity's recordIds follow.
        int position = groupViewHolder.getAdapterPosition();

        // Values are trimmed before they are displayed and before they are handed to the icon
        // loader and the listeners.
        final String name = numbers.get(position).getName().trim();
        final String number = numbers.get(position).getNumber().trim();
        final long id = numbers.get(position).getId();
        final String srt = numbers.get(position).getSrt().trim();

        boolean match = numbers.get(position).getMatch();
        // Only direction "out" selects ic_shield_in_3; every other value, including "in", uses
        // ic_shield_out_3.
        if (match) {
            if (direction.equalsIgnoreCase("out")) {
                groupViewHolder.indicatorImage.setImageResource(R.drawable.ic_shield_in_3);
            } else {
                groupViewHolder.indicatorImage.setImageResource(R.drawable.ic_shield_out_3);
            }
            groupViewHolder.indicatorImage.setVisibility(View.VISIBLE);
        } else {
            groupViewHolder.indicatorImage.setVisibility(View.GONE);
        }

        // Each bind starts a new icon task on the shared thread pool, so several rows can load in
        // parallel instead of queuing on AsyncTask's serial executor.
        new IconLoad(context, number, srt, groupViewHolder.frontImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        bindTexts(context, groupViewHolder.nameView, groupViewHolder.numberView, name, number, srt);
        // Both branches are needed because recycled views keep the paint flags of the row they
        // showed before; OR sets the strike bit and AND with its complement clears it without
        // touching other flags.
        if (strikeThrough) {
            groupViewHolder.nameView.setPaintFlags(groupViewHolder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            groupViewHolder.numberView.setPaintFlags(groupViewHolder.numberView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            groupViewHolder.nameView.setPaintFlags(groupViewHolder.nameView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            groupViewHolder.numberView.setPaintFlags(groupViewHolder.numberView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // Position in the unfiltered list, used for selection state
        final int realPos = (allNumbers.equals(numbers)) ?
                position :
                allNumbers.indexOf(numbers.get(position));

        // realPos example: snapshot [A, B, C] filtered to [B] gives position 0 and realPos 1,
        // since indexOf returns the first equal element; with no filter the lists are equal
        // element by element and the position is used as is. The icon is set without animation
        // because this is a rebind, not a tap.
        groupViewHolder.iconFlip.flipSilently(isSelected(realPos));

        // Icon and row get separate listeners that carry realPos, so taps report the snapshot
        // index rather than the filtered position.
        groupViewHolder.iconFlip.setOnClickListener(new GroupItemSelectClickListener(this, realPos, id, number, name, groupViewHolder));

        groupViewHolder.rowLayout.setOnClickListener(new GroupItemClickListener(this, realPos, id, number, name, groupViewHolder));

        groupViewHolder.rowLayout.setOnLongClickListener(new GroupLongClickListener(this, realPos, id));
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are built for it.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.groupactivity_item, parent, false);
        return new GroupViewHolder(rowView, parent.getContext());
    }

    /**
     * Looks up each row view once when the holder is created, so every bind just reuses these
     * references.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView nameView;
        TextView numberView;
        LinearLayout rowLayout;
        FlipView iconFlip;
        AppCompatImageView frontImage;
        AppCompatImageView indicatorImage;

        GroupViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            nameView = itemView.findViewById(R.id.name_group);
            numberView = itemView.findViewById(R.id.number_group);
            rowLayout = itemView.findViewById(R.id.rl_row_group);
            iconFlip = itemView.findViewById(R.id.contact_icon_flip_group);
            frontImage = itemView.findViewById(R.id.imageview_front);
            indicatorImage = itemView.findViewById(R.id.ind_grp);
        }
    }
}
