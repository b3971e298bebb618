// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** One addWallet call: type 1 ride without a ticket, 0 bought ticket, -1 fine. */
public class WalletEntry {
    public int userId;
    public float amount;
    public int type;
    public long date;
}
