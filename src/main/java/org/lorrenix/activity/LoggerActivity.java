/*
 * Shows the lines held by Logger in a list, with the last line first. Each redraw copies and
 * reverses the lines and installs a new LinesAdapter, which binds each string to the
 * item_logger_line layout. The activity registers itself with the application object in onCreate
 * and again in onResume.
 */
package org.lorrenix.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lorrenix.Logger;
import org.lorrenix.R;

public class LoggerActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("LoggerActivity", "onCreate");

        setContentView(R.layout.activity_logger);

        getApp().setLoggerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("LoggerActivity", "onResume");

        getApp().setLoggerActivity(this);
    }

    @Override
    protected void redraw() {
        super.redraw();

        // The lines are copied before reversing, so the list returned by Logger.getLines() keeps
        // its order; only the copy is reversed, which puts its last line at the top.
        List<String> lines = new ArrayList<>(Logger.getLines());
        Collections.reverse(lines);

        // update ListView
        LinesAdapter adapter = new LinesAdapter(LoggerActivity.this, lines.toArray(new String[0]));
        ((ListView) findViewById(R.id.loggerLinesListView)).setAdapter(adapter);
    }

    private static class LinesAdapter extends ArrayAdapter<String> {

        private LinesAdapter(Context context, String[] lines) {
            super(context, R.layout.item_logger_line, lines);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_logger_line, parent, false);
            }
            // Get the data item for this position
            String line = getItem(position);
            // A null entry leaves the row untouched, so a recycled row would still show its
            // previous text.
            if (line == null) {
                return convertView;
            }

            TextView lineTextView = convertView.findViewById(R.id.loggerLine);
            lineTextView.setText(line);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
