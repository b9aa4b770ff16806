// Stand-in for Play services' GooglePlayServicesNotAvailableException (Play services missing).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
