/*
 * Sets a list row's icon in two steps. doInBackground runs off the main thread, looks up a contact
 * id by number and turns it into a contact URI kept in photoUrl. onPostExecute runs on the main
 * thread and hands Picasso either that URI or the default drawable to load into the view. photoUrl
 * is the only state the two steps share. Like any AsyncTask, an instance runs once.
 */
package ru.zenvotia.callsblockerplus.utils;

import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.ui.CircleTransform;

/**
 * Loads a list row's icon: the photo of the contact with this number, cropped to a circle, or the
 * default person icon. The contact is looked up in the background; a "starts with" record (any
 * srt other than the full-number marker) stands for no single contact and gets the default icon.
 */
public class IconLoad extends AsyncTask<Void, Void, Void> {

    /** The srt value of a record that holds a full number. */
    private static final String FULL_NUMBER_MARKER = ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf";

    private final Context context;
    private final String phoneNumber;
    private final String srt;
    private final AppCompatImageView imageView;

    /** Stays empty when no contact with a photo is found. */
    private String photoUrl = "";

    public IconLoad(Context context, String number, String srt, AppCompatImageView imageView) {
        this.context = context;
        this.phoneNumber = number;
        this.srt = srt;
        this.imageView = imageView;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The comparison with the marker ignores case. Any other srt leaves photoUrl empty, so the
        // default icon is shown.
        if (!FULL_NUMBER_MARKER.equalsIgnoreCase(srt)) {
            return null;
        }
        // The id is a decimal string, or null when the contact has no photo.
        String contactId = Utility.fetchContactIdFromPhoneNumberIfHasPhoto(phoneNumber, context);
        if (contactId != null) {
            // For example, id "42" gives the Contacts content URI with "/42" appended, which
            // Picasso can open to get the contact's photo.
            photoUrl = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    Long.parseLong(contactId)).toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                Logger.d("PICASSO OK");
            }

            @Override
            public void onError() {
                Logger.d("PICASSO KO");
            }
        };
        // Only the contact photo is cropped to a circle; the default drawable is shown as it is.
        // Either way the callback only logs the outcome.
        if (!photoUrl.isEmpty()) {
            Picasso.with(context)
                    .load(photoUrl)
                    .transform(new CircleTransform())
                    .into(imageView, callback);
        } else {
            Picasso.with(context)
                    .load(R.drawable.ic_person_white_48dp)
                    .into(imageView, callback);
        }
    }
}
