/*
 * Shows the fixed rules screen by inflating its layout; it keeps no state and sets no handlers.
 */
package org.lorrenix.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.lorrenix.R;

/**
 * Screen with game rules.
 */
public class RulesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rules);
	}

}
