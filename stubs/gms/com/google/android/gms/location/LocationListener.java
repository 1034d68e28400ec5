// Stand-in for Google Play services (the fused location part of the host program on the phone), not the real library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
