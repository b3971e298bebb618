/*
 * One station as Gson reads it: a numeric id, the city id as text under city_id, and the name.
 */
package lorlarex.cz.model;

import com.google.gson.annotations.SerializedName;

public class StationModel {
    private int id;
    @SerializedName("city_id")
    private String cityId;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
