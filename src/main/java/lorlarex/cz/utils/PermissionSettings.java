/*
 * Integer constants for the bad-post marking and global wallet permissions.
 */
package lorlarex.cz.utils;

public class PermissionSettings {
    public static final int MARK_BAD_POST = 5;
    public static final int GLOBAL_WALLET = 3;
}
