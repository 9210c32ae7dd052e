/*
 * Models one user's membership in a company, read by Gson from keys such as "_id", "company",
 * "mentor", "mentorshipStatus" and "createdAt". Each field has a plain getter and setter. The
 * nested Company, User and Rank objects are deserialized in place. createdAt becomes a
 * java.util.Date using the date format set on the Gson instance. toString builds multi-line text
 * for logs.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.Company;
import com.pelsarix.android.model.table.Rank;
import com.pelsarix.android.model.table.User;

import java.util.Date;

public class Membership {

    @SerializedName("_id")
    @Expose
    private String id;
    /**
     * The full Company object is embedded here, not just its id.
     */
    @SerializedName("company")
    @Expose
    private Company company;
    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("distrId")
    @Expose
    private String distrId;
    @SerializedName("mentor")
    @Expose
    private User mentor;
    /**
     * The JSON key "mentorshipStatus" maps to the field mentorShipStatus; the capital S exists
     * only in the Java names.
     */
    @SerializedName("mentorshipStatus")
    @Expose
    private String mentorShipStatus;
    /**
     * Declared as int, so a reply without teamCount reads as 0, not null.
     */
    @SerializedName("teamCount")
    @Expose
    private int teamCount;
    @SerializedName("rank")
    @Expose
    private Rank rank;
    /**
     * Parsed by Gson's date adapter, so a createdAt string it cannot read makes deserialization
     * fail.
     */
    @SerializedName("createdAt")
    @Expose
    private Date date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getMentor() {
        return mentor;
    }

    public void setMentor(User mentor) {
        this.mentor = mentor;
    }

    public String getMentorShipStatus() {
        return mentorShipStatus;
    }

    public void setMentorShipStatus(String mentorShipStatus) {
        this.mentorShipStatus = mentorShipStatus;
    }

    public int getTeamCount() {
        return teamCount;
    }

    public void setTeamCount(int teamCount) {
        this.teamCount = teamCount;
    }

    public Rank getRank() {
        return rank;
    }

    public void setRank(Rank rank) {
        this.rank = rank;
    }

    public String getDistrId() {
        return distrId;
    }

    public void setDistrId(String distrId) {
        this.distrId = distrId;
    }

    @Override
    public String toString() {
        // Writes one field per line inside braces. Nested objects print through their own
        // toString, and null fields print as "null" through string concatenation.
        String str = "Membership {";
        str += "id : " + this.id;
        str += "\n" + "companyId : " + this.company;
        str += "\n" + "userId : " + this.userId;
        str += "\n" + "mentor : " + this.mentor;
        str += "\n" + "mentorShipStatus : " + this.mentorShipStatus;
        str += "\n" + "teamCount : " + this.teamCount;
        str += "\n" + "date : " + this.date + "}";

        return str;
    }
}
