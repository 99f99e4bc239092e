package org.lorrenix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import org.lorrenix.model.User;

/**
 * Suggestions for a player-name field: each user is offered in its text form, so a global user
 * reads "@nickname – First Last".
 */
public class UserArrayAdapter extends ArrayAdapter<User> {
    public UserArrayAdapter(Context context, int resource, List<User> users) {
        super(context, resource, users);
    }
}
