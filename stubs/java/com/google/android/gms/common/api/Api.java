// Stand-in for Google Play services' API token (the real client needs the Play services app).
package com.google.android.gms.common.api;

public class Api {
}
