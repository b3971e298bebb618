package lorlarex.cz.model;

import com.google.gson.annotations.SerializedName;

/**
 * One change of a post (positive type: still there, zero or below: gone) or, with type -5, one
 * entry of a safe station's history.
 */
public class ChangeModel extends DatedModel {
    private int type;
    private UserModel user;
    @SerializedName("type_vehicle")
    public int typeVehicle;
    /**
     * Empty rather than null when the JSON carries no line, since Gson keeps the field's initial
     * value.
     */
    public String line = "";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}
