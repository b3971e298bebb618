// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: a checked exception
// that callers must catch; the stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;
}
