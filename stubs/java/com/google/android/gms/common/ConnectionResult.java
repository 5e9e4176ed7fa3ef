// Stand-in for Google Play services' connection result (the real client needs the Play services app).
package com.google.android.gms.common;

public class ConnectionResult {
}
