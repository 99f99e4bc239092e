/*
 * Lists the user's recent log entries. Each row shows the creation time in bold followed by the
 * message, and the whole row gets a light-blue background when the entry's level is HARD. redraw
 * reloads the entries from the database through findRecent and installs a new adapter each time it
 * runs. The activity registers itself with the application object in both onCreate and onResume.
 */
package org.lorrenix.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.lorrenix.R;
import org.lorrenix.model.UserLogEntry;

public class UserLogEntriesActivity extends AppActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("UserLogEntriesActivity", "onCreate");
        setContentView(R.layout.activity_user_log_entries);
        getApp().setUserLogEntriesActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("LoggerActivity","onResume");
        getApp().setUserLogEntriesActivity(this);
    }

    /**
     * Queries the database on every call and replaces the list's adapter, so the shown list is a
     * snapshot taken at that call.
     */
    @Override
    protected void redraw() {
        super.redraw();
        final List<UserLogEntry> recentUserLogEntries = getApp().getState().getDbHelper().getUserLogEntryDao().findRecent();
        final UserLogEntriesAdapter adapter = new UserLogEntriesAdapter(this, recentUserLogEntries.toArray(new UserLogEntry[0]));
        final ListView userLogEntriesListView = findViewById(R.id.userLogEntriesListView);
        userLogEntriesListView.setAdapter(adapter);
    }

    /**
     * Turns each log entry into one styled line of text in a reused or newly inflated row view.
     */
    private static class UserLogEntriesAdapter extends ArrayAdapter<UserLogEntry> {

        private UserLogEntriesAdapter(final Context context, final UserLogEntry[] data) {
            super(context, R.layout.item_user_log_entry, data);
        }

        @Override
        public View getView(final int position, final View reusableView, final ViewGroup parent) {
            final View result;
            if (reusableView != null) {
                result = reusableView;
            } else {
                result = LayoutInflater.from(getContext()).inflate(R.layout.item_user_log_entry, parent, false);
            }
            final UserLogEntry userLogEntry = getItem(position);
            // A null entry returns the row untouched, with whatever text it last held.
            if (userLogEntry == null) {
                return result;
            }
            final TextView userLogEntryTextView = result.findViewById(R.id.userLogEntryTextView);
            final String creationTime = userLogEntry.getCreationTime();
            final String message = userLogEntry.getMessage();
            final SpannableStringBuilder userLogEntrySpannableStringBuilder = new SpannableStringBuilder(creationTime + " " + message);
            final StyleSpan creationTimeSpan = new StyleSpan(Typeface.BOLD);
            // The bold span covers only the timestamp; the message follows after the single space.
            userLogEntrySpannableStringBuilder.setSpan(creationTimeSpan, 0, creationTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The level is stored as text and matched against the enum constant's name.
            if (userLogEntry.getLevel().equals(UserLogEntry.Level.HARD.name())) {
                final BackgroundColorSpan highlightSpan = new BackgroundColorSpan(getContext().getResources().getColor(R.color.colorLightBlue));
                // The highlight spans the full text, timestamp included.
                userLogEntrySpannableStringBuilder.setSpan(highlightSpan, 0, userLogEntrySpannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            userLogEntryTextView.setText(userLogEntrySpannableStringBuilder);
            return result;
        }
    }

}
