/*
 * Dialog click handler that opens the system accessibility settings screen for any button pressed,
 * launching it through the stored preference fragment.
 */
package com.example.uitest.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class AccessibilitySettingsClickListener implements DialogInterface.OnClickListener {
	final MyPrefFragment fragment;

	AccessibilitySettingsClickListener(MyPrefFragment prefFrag)
	{
		fragment = prefFrag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		// The fragment must still be attached to an activity when the button is pressed, since it
		// starts the settings screen.
		fragment.startActivity(i);
	}
}
