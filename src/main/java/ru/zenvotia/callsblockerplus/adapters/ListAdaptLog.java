/*
 * Shows blocked call and SMS log entries in a RecyclerView and reports row taps to a
 * LogAdapterCallBack. The constructor snapshots the passed list into allLogs, and filter rewrites
 * the caller's list object from that snapshot. Binding picks a SIM label from the entry's type
 * code, an icon by theme and by whether the entry has SMS text or is outgoing, and an optional SMS
 * preview. Selection lives in SelectableAdapter under indices in the unfiltered snapshot, and a
 * row's checkbox is shown only while its entry is selected.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.fragments.Logs;
import ru.zenvotia.callsblockerplus.models.WorldNumberLog;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class ListAdaptLog extends SelectableAdapter<ListAdaptLog.LogViewHolder> {

    private final Context context;
    private final List<WorldNumberLog> logs;
    private final ArrayList<WorldNumberLog> allLogs;
    private final LogAdapterCallBack callback;
    private final String theme;
    private boolean hideSmsText = false;

    public ListAdaptLog(Context c, int resource, List<WorldNumberLog> numbers, String theme, LogAdapterCallBack callback) {
        this.context = c;
        this.logs = numbers;
        this.callback = callback;
        this.allLogs = new ArrayList<>();
        this.allLogs.addAll(numbers);
        this.theme = theme;
        // Read once with false as the default; changing the setting later only affects adapters
        // created afterwards.
        hideSmsText = MultiprocessPreferences.getDefaultSharedPreferences(context).getBoolean("smsjournal_textmessages", false);
    }

    /**
     * The callback runs before isSelected is read, so a selection it toggles is already reflected;
     * outside action mode the checkbox is hidden regardless of selection.
     */
    void onItemClick(int p, String number, String name, long id, LogViewHolder holder, View v) {

        callback.onListItemClickCustom(p, number, name, id);

        if (!Logs.getActionMode()) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            setCheckedState(holder, isSelected(p));
        }
    }

    /**
     * Always returns false after notifying the callback.
     */
    boolean onItemLongClick(int p, View v) {
        callback.onLongListItemClickCustom(p);
        return false;
    }

    /**
     * An unchecked box is hidden as well, so checkboxes appear only on selected rows; both
     * visibility and checked state are set because holders are recycled.
     */
    private void setCheckedState(LogViewHolder vItem, boolean isChecked) {
        if (isChecked) {
            vItem.checkBox.setVisibility(View.VISIBLE);
            vItem.checkBox.setChecked(true);
        } else {
            vItem.checkBox.setVisibility(View.GONE);
            vItem.checkBox.setChecked(false);
        }
    }

    /**
     * Lower-cased substring match on name or number under the default locale; an empty query
     * restores all of allLogs, and query must be non-null.
     */
    public void filter(String query) {
        String q = query.toLowerCase(Locale.getDefault());
        logs.clear();
        if (q.length() == 0) {
            logs.addAll(allLogs);
        } else {
            for (WorldNumberLog number : allLogs) {
                if (number.getName().toLowerCase(Locale.getDefault()).contains(q) || number.getNumber().toLowerCase(Locale.getDefault()).contains(q)) {
                    logs.add(number);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (logs == null) return 0;
        return logs.size();
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        WorldNumberLog item = logs.get(position);

        String number = item.getNumber();
        String name = item.getName();
        String textOfSMS = item.getTextOfSMS();
        String date = item.getDate();
        // The id string must parse as a long, otherwise NumberFormatException is thrown during
        // binding.
        long id = Long.parseLong(item.getId());
        String res1 = item.getRes1();
        String res3 = item.getRes3();
        String type = item.getType();

        if (type.equalsIgnoreCase("-1") || type.equalsIgnoreCase("00") || type.equalsIgnoreCase("11") || type.equalsIgnoreCase("22")) {
            // do not show anything if not sim-cards
            holder.typeView.setVisibility(View.GONE);
        } else if (type.equalsIgnoreCase("001") || type.equalsIgnoreCase("111") || type.equalsIgnoreCase("221")) {
            // show SIM slot label
            holder.typeView.setVisibility(View.VISIBLE);
            holder.typeView.setText(context.getResources().getString(R.string.sim1));
        } else if (type.equalsIgnoreCase("002") || type.equalsIgnoreCase("112") || type.equalsIgnoreCase("222")) {
            // show SIM slot label
            holder.typeView.setVisibility(View.VISIBLE);
            holder.typeView.setText(context.getResources().getString(R.string.sim2));
        }

        // A blank name is replaced by the number, which then hides the number line because both
        // match; e.g. name " " with number "555" shows only "555".
        if (name.trim().equalsIgnoreCase("")) name = number;
        holder.numberView.setText(number);
        holder.nameView.setText(name);
        if (name.equalsIgnoreCase(number)) {
            holder.numberView.setVisibility(View.GONE);
        } else {
            holder.numberView.setVisibility(View.VISIBLE);
        }
        // res1 equal to "1" (any case) shows the blocked_sch marker; any other value hides it.
        if (res1.equalsIgnoreCase("1")) {
            holder.blockedSchView.setVisibility(View.VISIBLE);
        } else {
            holder.blockedSchView.setVisibility(View.GONE);
        }

        // Maps the holder's adapter position to the snapshot index used for selection; while
        // filtered, indexOf finds the first equal entry, e.g. snapshot [X, Y, Z] filtered to [Z]
        // maps row 0 to 2.
        int transposedPosition;
        if (!allLogs.equals(logs)) {
            transposedPosition = allLogs.indexOf(logs.get(holder.getAdapterPosition()));
        } else {
            transposedPosition = holder.getAdapterPosition();
        }

        setCheckedState(holder, isSelected(transposedPosition));

        int iconIn, iconOut, iconSms;
        // Only the theme name "dark_theme" (any case) selects the white icon set.
        if (theme.equalsIgnoreCase("dark_theme")) {
            iconIn = R.drawable.ic_phone_blocked_in_white;
            iconOut = R.drawable.ic_phone_blocked_out_white;
            iconSms = R.drawable.ic_sms_blocked_white;
        } else {
            iconIn = R.drawable.ic_phone_blocked_in;
            iconOut = R.drawable.ic_phone_blocked_out;
            iconSms = R.drawable.ic_sms_blocked;
        }

        // Any non-blank SMS text marks the entry as an SMS, and that check takes precedence over
        // the res3 direction for the icon.
        if (textOfSMS != null && !textOfSMS.trim().equalsIgnoreCase("")) {
            Picasso.with(context).load(iconSms).into(holder.iconView);
            if (!hideSmsText) {
                holder.textOfSmsView.setVisibility(View.VISIBLE);
                String message = context.getResources().getString(R.string.text_of_sms) + ": ";
                Spannable spannablecontent = new SpannableString(message); // grey label before the message text
                spannablecontent.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.darker_gray)),
                        0,
                        message.length(),
                        0
                );

                // setText installs the grey label and append adds the message after it in the
                // view's default color.
                holder.textOfSmsView.setText(spannablecontent);
                holder.textOfSmsView.append(textOfSMS);
            } else {
                holder.textOfSmsView.setVisibility(View.GONE);
                // Clearing the text as well as hiding the view keeps a recycled row from holding
                // the previous entry's message.
                holder.textOfSmsView.setText(null);
            }
        } else {
            // Only res3 "out" (any case) uses the outgoing icon; any other value falls back to the
            // incoming one.
            if (res3.equalsIgnoreCase("out")) {
                Picasso.with(context).load(iconOut).into(holder.iconView);
            } else {
                Picasso.with(context).load(iconIn).into(holder.iconView);
            }
            holder.textOfSmsView.setVisibility(View.GONE);
            holder.textOfSmsView.setText(null);
        }

        // name may have been reassigned above; the listener gets the name as shown.
        final String shownName = name;
        holder.rowLayout.setOnClickListener(new LogClickListener(this, transposedPosition, number, shownName, id, holder));

        holder.rowLayout.setOnLongClickListener(new LogLongClickListener(this, transposedPosition));

        holder.dateView.setText(Utility.getFormattedDate(context, date));
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.logs_row, parent, false);

        return new LogViewHolder(rowView);
    }

    static class LogViewHolder extends RecyclerView.ViewHolder {

        protected TextView numberView;
        protected TextView nameView;
        ImageView iconView;
        TextView textOfSmsView;
        TextView blockedSchView;
        protected TextView dateView;
        protected TextView typeView;
        CheckBox checkBox;
        RelativeLayout rowLayout;

        LogViewHolder(View itemView) {

            super(itemView);
            numberView = itemView.findViewById(R.id.number);
            nameView = itemView.findViewById(R.id.name);
            checkBox = itemView.findViewById(R.id.chk);
            rowLayout = itemView.findViewById(R.id.rl_row);
            dateView = itemView.findViewById(R.id.date);
            iconView = itemView.findViewById(R.id.smallIcon);
            textOfSmsView = itemView.findViewById(R.id.textOfSms);
            blockedSchView = itemView.findViewById(R.id.blocked_sch);
            typeView = itemView.findViewById(R.id.type);
        }
    }
}
