// Stand-in for the ad SDK's AdJSInterface: only decryptString, which returns its argument
// unchanged (project rule: no decoder).
package com.bellezo;

public final class AdJSInterface {

    private AdJSInterface() {
    }

    public static String decryptString(String string) {
        return string;
    }
}
