// Stand-in for Google Play services' com.google.android.gms.location.LocationListener (not served
// here): Android's own LocationListener, so the fused-location stand-in hands it to LocationManager.
package com.google.android.gms.location;

public interface LocationListener extends android.location.LocationListener {
}
