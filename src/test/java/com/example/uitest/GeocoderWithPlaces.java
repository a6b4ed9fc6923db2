/*
 * A Robolectric shadow for Geocoder that answers name lookups from a static map filled by place.
 * The asynchronous getFromLocationName reports either the matching address or an empty list
 * straight to the listener.
 */
package com.example.uitest;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A geocoding service that knows the places a test puts in and finds nothing else. */
@Implements(Geocoder.class)
public class GeocoderWithPlaces {

    /**
     * Keys are matched by exact name; placing a name twice keeps only the later coordinates.
     */
    static final Map<String, Address> places = new HashMap<>();

    static void place(String name, double latitude, double longitude) {
        // Only latitude and longitude are set; the address carries the default locale and no other
        // fields.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.put(name, address);
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
                                       double lowerLeftLongitude, double upperRightLatitude,
                                       double upperRightLongitude, Geocoder.GeocodeListener listener) {
        Address address = places.get(locationName);
        // The listener is called at once, on the calling thread. maxResults and the bounding box
        // are not consulted, and a found place is wrapped in a new one-element list.
        listener.onGeocode(address == null ? Collections.emptyList() : new ArrayList<>(Collections.singletonList(address)));
    }
}
