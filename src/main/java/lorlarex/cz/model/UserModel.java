/*
 * Holds a user as Gson reads it. user_name and ban_count are mapped by SerializedName; the other
 * counters use their field names as JSON keys.
 */
package lorlarex.cz.model;

import com.google.gson.annotations.SerializedName;

public class UserModel {
    /**
     * A user not filled in has id -1 and a non-null name, so showing or joining names does not hit
     * null.
     */
    private int id = -1;
    @SerializedName("user_name")
    private String userName = "";
    /**
     * Compared against PermissionSettings.MARK_BAD_POST to decide whether the bad-post button
     * shows.
     */
    private int rank;
    @SerializedName("ban_count")
    private int banCount;
    private int balance;
    private int fineCount;
    private int negativeCount;
    private int positiveCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getBanCount() {
        return banCount;
    }

    public void setBanCount(int banCount) {
        this.banCount = banCount;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getFineCount() {
        return fineCount;
    }

    public void setFineCount(int fineCount) {
        this.fineCount = fineCount;
    }

    public int getNegativeCount() {
        return negativeCount;
    }

    public void setNegativeCount(int negativeCount) {
        this.negativeCount = negativeCount;
    }

    public int getPositiveCount() {
        return positiveCount;
    }

    public void setPositiveCount(int positiveCount) {
        this.positiveCount = positiveCount;
    }
}
