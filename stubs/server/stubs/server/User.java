// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** A user account with its wallet totals (balance is in whole units of the base currency). */
public class User {
    public int id;
    public String userName;
    public String password;
    public String deviceId = "";
    public String securityId = "";
    public int rank;
    public int banCount;
    public int balance;
    public int fineCount;
    public int negativeCount;
    public int positiveCount;
}
