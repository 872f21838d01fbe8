/*
 * Holds the position, title and icon of one map marker; two markers are equal when their titles
 * and positions match, whatever their icons.
 */
package com.prilavik.one.data;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MapMarker {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof MapMarker))
            return false;

        MapMarker mapMarker = (MapMarker) obj;

        // The other marker's title and position must be non-null, because equals is called on them
        // directly.
        return  mapMarker.getTitle().equals(title) && mapMarker.getPosition().equals(position);
    }
}
