/*
 * Carries one city's ticket prices and durations, two fine amounts, names, currency, a visibility
 * byte and a map-support value. Gson fills it from JSON, where the @SerializedName annotations map
 * snake_case keys such as ticket1_price onto the camelCase fields. The Parcelable methods flatten
 * an instance into a Parcel and rebuild it, so the Parcel constructor and writeToParcel must keep
 * the same field order.
 */
package lorlarex.cz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CityModel implements Parcelable {
    private String id;
    /**
     * Gson reads this from the JSON key ticket1_price; fields without the annotation are matched
     * by their own names.
     */
    @SerializedName("ticket1_price")
    private float ticket1Price;
    @SerializedName("ticket2_price")
    private float ticket2Price;
    @SerializedName("ticket1_time")
    private int ticket1Time;
    @SerializedName("ticket2_time")
    private int ticket2Time;
    private int fine;
    private int fine2;
    private String name;
    private String nick;
    private String currency;
    /**
     * Kept as a byte so it travels through the Parcel with a single writeByte/readByte pair; the
     * shown code does not interpret its values.
     */
    private byte visible;
    @SerializedName("map_support")
    private int mapSupport;

    /**
     * Leaves numbers at zero and strings at null until Gson or the setters fill them in.
     */
    public CityModel() {

    }

    /**
     * Reads values in the exact order writeToParcel wrote them: id, two float prices, four ints
     * for times and fines, name, nick, currency, the visible byte, then mapSupport; a read out of
     * order would shift every later value.
     */
    public CityModel(Parcel in) {
        this.id = in.readString();
        this.ticket1Price = in.readFloat();
        this.ticket2Price = in.readFloat();
        this.ticket1Time = in.readInt();
        this.ticket2Time = in.readInt();
        this.fine = in.readInt();
        this.fine2 = in.readInt();
        this.name = in.readString();
        this.nick = in.readString();
        this.currency = in.readString();
        this.visible = in.readByte();
        this.mapSupport = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeFloat(ticket1Price);
        parcel.writeFloat(ticket2Price);
        parcel.writeInt(ticket1Time);
        parcel.writeInt(ticket2Time);
        parcel.writeInt(fine);
        parcel.writeInt(fine2);
        parcel.writeString(name);
        parcel.writeString(nick);
        parcel.writeString(currency);
        parcel.writeByte(visible);
        parcel.writeInt(mapSupport);
    }

    /**
     * Android looks up this static CREATOR field to rebuild CityModel objects and arrays from a
     * Parcel; newArray returns an array of nulls for the caller to fill.
     */
    public static final Parcelable.Creator<CityModel> CREATOR = new Parcelable.Creator<CityModel>() {
        @Override
        public CityModel createFromParcel(Parcel in) {
            return new CityModel(in);
        }

        @Override
        public CityModel[] newArray(int size) {
            return new CityModel[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getTicket1Price() {
        return ticket1Price;
    }

    public void setTicket1Price(float ticket1Price) {
        this.ticket1Price = ticket1Price;
    }

    public float getTicket2Price() {
        return ticket2Price;
    }

    public void setTicket2Price(float ticket2Price) {
        this.ticket2Price = ticket2Price;
    }

    public int getTicket1Time() {
        return ticket1Time;
    }

    public void setTicket1Time(int ticket1Time) {
        this.ticket1Time = ticket1Time;
    }

    public int getTicket2Time() {
        return ticket2Time;
    }

    public void setTicket2Time(int ticket2Time) {
        this.ticket2Time = ticket2Time;
    }

    public int getFine() {
        return fine;
    }

    public void setFine(int fine) {
        this.fine = fine;
    }

    public int getFine2() {
        return fine2;
    }

    public void setFine2(int fine2) {
        this.fine2 = fine2;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public byte getVisible() {
        return visible;
    }

    public void setVisible(byte visible) {
        this.visible = visible;
    }

    public int getMapSupport() {
        return mapSupport;
    }

    public void setMapSupport(int mapSupport) {
        this.mapSupport = mapSupport;
    }
}
