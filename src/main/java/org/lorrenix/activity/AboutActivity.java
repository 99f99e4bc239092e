package org.lorrenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.lorrenix.BuildConfig;
import org.lorrenix.R;

/**
 * About screen: the app's version, and the ways to the rules and to the in-app log.
 */
public class AboutActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.versionTextView)).setText(getString(R.string.version, BuildConfig.VERSION_NAME));

        findViewById(R.id.rulesButton).setOnClickListener(v -> startActivity(new Intent(AboutActivity.this, RulesActivity.class)));
        findViewById(R.id.loggerButton).setOnClickListener(v -> startActivity(new Intent(AboutActivity.this, LoggerActivity.class)));
    }
}
