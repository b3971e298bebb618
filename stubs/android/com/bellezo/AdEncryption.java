// Stand-in for the ad SDK's AdEncryption: decryptString returns its argument unchanged (project
// rule: no decoder).
package com.bellezo;

public final class AdEncryption {

    private AdEncryption() {
    }

    public static String decryptString(String string) {
        return string;
    }
}
