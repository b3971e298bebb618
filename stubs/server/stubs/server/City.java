// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** A city as the stand-in server keeps it (seeded from seed.json). */
public class City {
    public String id;
    public String name;
    public String nick;
    public String currency;
    public float ticket1Price;
    public float ticket2Price;
    public int ticket1Time;
    public int ticket2Time;
    public int fine;
    public int fine2;
    public int visible = 1;
    public int mapSupport;
}
