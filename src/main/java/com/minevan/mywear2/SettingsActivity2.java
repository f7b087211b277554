/*
 * Activity whose whole content is a SettingsFragment, placed by replacing android.R.id.content in
 * one transaction during onCreate.
 */
package com.minevan.mywear2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity2 extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
