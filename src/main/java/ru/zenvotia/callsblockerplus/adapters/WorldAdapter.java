/*
 * Shows WorldNumber entries in a RecyclerView with text filtering and per-row selection through a
 * flip icon. The caller's list is the displayed list and is changed in place. A copy taken at
 * construction is the full set that selection positions refer to. Each bind sets the labels,
 * restores the icon's selection side and starts a ContactPhotoLoader, which loads either a contact
 * photo or a default person icon with Picasso. Row and icon clicks are routed to the hosting
 * fragment when it is a DFragmentAddFromContacts, DFragmentAddFromCallLog or
 * DFragmentAddFromAppLog; that fragment updates the selection before the icon flips.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.dialogs.DFragmentAddFromAppLog;
import ru.zenvotia.callsblockerplus.dialogs.DFragmentAddFromCallLog;
import ru.zenvotia.callsblockerplus.dialogs.DFragmentAddFromContacts;
import ru.zenvotia.callsblockerplus.models.WorldNumber;
import ru.zenvotia.callsblockerplus.ui.CircleTransform;
import ru.zenvotia.callsblockerplus.ui.FlipView;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class WorldAdapter extends SelectableAdapter<WorldAdapter.WorldViewHolder> {

    /**
     * The caller's list itself; filter and remove both change it in place.
     */
    private final List<WorldNumber> displayedItems;
    /**
     * Full set copied at construction. Remove leaves it untouched, so a removed item reappears
     * after the next filter call.
     */
    private final ArrayList<WorldNumber> allItems;
    private final Context context;
    /**
     * Host fragment; its runtime type decides which onListItemClickCustom overload is called.
     */
    private final Fragment fragment;

    public WorldAdapter(Context context, List<WorldNumber> items, Fragment fragment) {
        this.context = context;
        this.displayedItems = items;
        this.fragment = fragment;
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    /**
     * Caches the views of an addview_item row, looked up once by id.
     */
    final static class WorldViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView nameView;
        TextView numberView;
        RelativeLayout rowLayout;
        FlipView flipView;
        AppCompatImageView frontImage;

        WorldViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            rowLayout = itemView.findViewById(R.id.rl_row);
            nameView = itemView.findViewById(R.id.name);
            numberView = itemView.findViewById(R.id.number);
            flipView = itemView.findViewById(R.id.contact_icon_flip);
            frontImage = itemView.findViewById(R.id.imageview_front);
        }
    }


    /**
     * Checks the host against each of the three fragment classes in turn. The contacts fragment
     * gets only the position, and the two log fragments also get the same fixed long value. In
     * each case the icon flips afterwards to the selection the fragment has just set.
     */
    private void handleItemClick(int position, WorldViewHolder holder, View view) {
        if ((fragment != null) && (fragment instanceof DFragmentAddFromContacts)) {
            ((DFragmentAddFromContacts)fragment).onListItemClickCustom(position);
            Logger.d("SUK_ 4");
            holder.flipView.flip(isSelected(position));
        }
        if ((fragment != null) && (fragment instanceof DFragmentAddFromCallLog)) {
            ((DFragmentAddFromCallLog)fragment).onListItemClickCustom(position, 16842960L);
            Logger.d("SUK_ 5");
            holder.flipView.flip(isSelected(position));
        }
        if ((fragment != null) && (fragment instanceof DFragmentAddFromAppLog)) {
            ((DFragmentAddFromAppLog)fragment).onListItemClickCustom(position, 16842960L);
            Logger.d("SUK_ 7");
            holder.flipView.flip(isSelected(position));
        }
    }
    
    /**
     * Static bridge that lets WorldClickListener reach the private handler.
     */
    public static void dispatchItemClick(WorldAdapter adapter, int position, WorldViewHolder holder, View view) {
            adapter.handleItemClick(position, holder, view);
        }

    /**
     * Refills the displayed list from the full copy. An empty query restores everything. Otherwise
     * items are kept when the lowercased name or number contains the lowercased query, e.g. "ann"
     * keeps the name "Anna".
     */
    public void filter(String text) {
        String newText = text.toLowerCase(Locale.getDefault());
        displayedItems.clear();
        if (newText.length() == 0) {
            displayedItems.addAll(allItems);
        } else {
            for (WorldNumber d : allItems) {
                if (d.getName().toLowerCase(Locale.getDefault()).contains(newText) || d.getNumber().toLowerCase(Locale.getDefault()).contains(newText)) {
                    displayedItems.add(d);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    @NonNull
    public WorldViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.addview_item, viewGroup, false);
        return new WorldViewHolder(view, viewGroup.getContext());
    }
    

    @Override
    public void onBindViewHolder(@NonNull final WorldViewHolder holder, int position) {
        // Uses the holder's current adapter position for all lookups; the name and number are
        // trimmed before they are shown or compared.
        final int pos = holder.getAdapterPosition();
        final String name = displayedItems.get(pos).getName().trim();
        final String number = displayedItems.get(pos).getNumber().trim();

        holder.nameView.setText(name);
        // When the trimmed name equals the trimmed number, only one line is shown. Example: name
        // "555" and number "555" hides the number line.
        if (name.equals(number)) {
            holder.numberView.setVisibility(View.GONE);
        } else {
            holder.numberView.setText(number);
            holder.numberView.setVisibility(View.VISIBLE);
        }

        // Position in the unfiltered list, used for selection state
        final int realPos = (allItems.equals(displayedItems)) ?
                pos :
                allItems.indexOf(displayedItems.get(pos));

        // Restores the icon side from the selection stored for realPos, so a recycled holder does
        // not show the previous row's state.
        holder.flipView.flipSilently(isSelected(realPos));

       // The photo lookup runs on the shared thread pool, so lookups for several rows can run in
       // parallel. The image is tagged with the row's number, so a late lookup for a recycled
       // row's earlier contact is not shown.
       holder.frontImage.setTag(number);
       new ContactPhotoLoader(this.context, number, holder.frontImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Does the same routing as handleItemClick, but with realPos captured at bind time. The
        // fragment is told first so that isSelected reads the updated state when the icon flips.
        holder.flipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((fragment != null) && (fragment instanceof DFragmentAddFromContacts)) {
                    ((DFragmentAddFromContacts)fragment).onListItemClickCustom(realPos);
                    holder.flipView.flip(isSelected(realPos));
                }
                if ((fragment != null) && (fragment instanceof DFragmentAddFromCallLog)) {
                    ((DFragmentAddFromCallLog)fragment).onListItemClickCustom(realPos, 16842960L);
                    holder.flipView.flip(isSelected(realPos));
                }
                if ((fragment != null) && (fragment instanceof DFragmentAddFromAppLog)) {
                    ((DFragmentAddFromAppLog)fragment).onListItemClickCustom(realPos, 16842960L);
                    Logger.d("SUK_ 4");
                    holder.flipView.flip(isSelected(realPos));
                }
            }
        });

        // Row clicks go through WorldClickListener with realPos, so the row and the icon both act
        // on the unfiltered position.
        holder.rowLayout.setOnClickListener(new WorldClickListener(this, realPos, holder));
    }
    
    /**
     * As a non-static inner class, the task keeps a reference to the adapter, the context and the
     * image view while it runs.
     */
    private class ContactPhotoLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Stays empty when no contact with a photo is found, and showPhoto then loads the default
         * icon.
         */
        String photoUrl = "";
        String phoneNumber;
        AppCompatImageView imageView;
        Context context;

        ContactPhotoLoader(Context context, String number, AppCompatImageView imageView) {
            this.context = context;
            this.phoneNumber = number;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread. A non-null contact id becomes a contact content URI string,
            // e.g. id "42" gives Contacts CONTENT_URI with "/42" appended.
            String contactId = Utility.fetchContactIdFromPhoneNumberIfHasPhoto(phoneNumber, context);
            if (contactId != null) {
                photoUrl = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    Long.parseLong(contactId)).toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, where views may be changed.
            showPhoto(result);
        }
        
        /**
         * Loads either the contact photo, cropped by CircleTransform, or the default person
         * drawable into the image view; the Picasso callbacks only log the outcome.
         */
        protected void showPhoto(Void result) {
            // The row has been bound to another number since this lookup started.
            if (!phoneNumber.equals(imageView.getTag())) return;
            if (!photoUrl.equalsIgnoreCase("") && !photoUrl.isEmpty()) {
                Picasso.with(context)
                    .load(photoUrl)
                    .transform(new CircleTransform())
                    .into(this.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Logger.d("PICASSO OK");
                        }

                        @Override
                        public void onError() {
                            Logger.d("PICASSO KO");
                        }
                    });
            } else{
                // The default drawable also goes through Picasso into the view, replacing whatever
                // image a recycled view still shows.
                Picasso.with(context)
                    .load(R.drawable.ic_person_white_48dp)
                    .into(this.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Logger.d("PICASSO OK");
                        }

                        @Override
                        public void onError() {
                            Logger.d("PICASSO KO");
                        }
                    });
            }    
    
        }
        
    }
    
    /**
     * Removes the first equal item from the displayed list only, then refreshes the whole list.
     */
    public void remove(WorldNumber item) {
        displayedItems.remove(item);
        notifyDataSetChanged();
    }

}
