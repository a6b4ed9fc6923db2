/*
 * A callback that receives each new Location passed to it.
 */
package com.example.uitest;

import android.location.Location;

public interface OnNewLocationListener {
	
	public void onNewLocationReceived(Location location);

}
