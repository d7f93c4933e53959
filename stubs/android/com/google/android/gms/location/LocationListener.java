// Stand-in for Google Play services' fused LocationListener (Play services absent here): receives location fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
