/*
 * Keeps the signed-in user's session in static fields and mirrors it into the private "userconfig"
 * SharedPreferences file so it can be rebuilt after a restart. Each save method updates the
 * in-memory value and writes the same data with apply(), which stores it asynchronously.
 * loadConfig reads the keys back and rebuilds currentUser. Stored data is restored only when the
 * registered flag is true, and company, rank and mentor data only when the company-enabled flag is
 * also true. Many methods dereference currentUser, so it must have been loaded before they run.
 */
package com.pelsarix.android;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsarix.android.enums.MentorStatus;
import com.pelsarix.android.model.Membership;
import com.pelsarix.android.model.table.Company;
import com.pelsarix.android.model.table.Rank;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Prefs;

public class UserConfig {

    /**
     * Root passed to Retrofit by MyAuthenticator for token refresh; the media, avatar and socket
     * fields below use the same host and port.
     */
    public static String BASE_URL_V2 = "http://203.0.113.10:8002";
    public static String MEDIA_URL = "http://203.0.113.10:8002/public/media/";
    public static String AVATAR_URL = "http://203.0.113.10:8002/public/avatar/";
    public static String SOCKET = "http://203.0.113.10:8002";
    public static String DRIVE_URL = "https://drive.google.com/thumbnail?id=";
    public static String SIZE_120 = "&sz=w120-h120";
    public static String SIZE_600 = "&sz=w600-h600";
    public static String SIZE_700 = "&sz=w600-h600";
    /**
     * In-memory user; stays null until loadConfig finds a stored login, and methods such as
     * saveAvatar, saveCompany and setMentor need it to be non-null.
     */
    public static User currentUser;
    /**
     * Cached copies of the stored tokens, kept in step by saveToken and saveRefreshToken;
     * MyAuthenticator sends refreshToken when renewing and retries with token.
     */
    public static String token;
    public static String refreshToken;
    public static String currentDialogId = "";
    /**
     * Cached copy of the REGISTERED preference; false until loadConfig or setRegistered runs in
     * this process.
     */
    private static boolean registered;

    public static boolean START_INTRO = false;

    public static String VERSION = "5b6c6f8ed95095bc2daa73e6";
    public static String VERSION_22 = "5ab4b7e281180e95d6f4e908";


    /**
     * Key names inside the userconfig file; id, login, name, avatar, token, refreshToken and
     * mentorStatus use inline string keys instead.
     */
    private static String COMPANY_ENABLED = "company_enabled";
    private static String REGISTERED = "user_registered";
    private static String DISTR_ID = "distr_id";
    private static String STR_COUNT = "str_count";

    private static String COMPANY_ID = "company_id";
    private static String COMPANY_NAME = "company_name";
    private static String COMPANY_LOGO = "company_logo";
    private static String COMPANY_DESC = "company_desc";

    private static String RANK_ID = "rank_id";
    private static String RANK_NAME = "rank_name";
    private static String RANK_LOGO = "rank_logo";
    private static String RANK_COMPANY_ID = "rank_company_id";

    private static String MENTOR_ID = "mentor_id";




    /**
     * Writes only id, login and name; the avatar and both tokens have their own save methods, so
     * their stored values are left as they are.
     */
    public static void saveConfig() {
        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();
        editor.putString("id", currentUser.getId());
        editor.putString("login", currentUser.getLogin());
        editor.putString("name", currentUser.getName());
        editor.apply();
    }

    public static void saveAvatar(String link) {
        currentUser.setAvatar(link);
        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();
        editor.putString("avatar", link);
        editor.apply();
    }

    /**
     * The static field changes first so a caller can read UserConfig.token straight away, as
     * MyAuthenticator does, while apply() persists it in the background.
     */
    public static void saveToken(String tokenNew) {
        token = tokenNew;
        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();
        editor.putString("token", tokenNew);
        editor.apply();
    }

    public static void saveRefreshToken(String tokenNew) {
        refreshToken = tokenNew;
        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();
        editor.putString("refreshToken", tokenNew);
        editor.apply();
    }

    public static String getUserId() {
        // Loads lazily on first use. If the registered flag is unset, loadConfig also wipes the
        // userconfig file and currentUser stays null.
        if (currentUser == null) {
            loadConfig();
        }
        // No user is stored before registration, so there is no id yet.
        return currentUser == null ? null : currentUser.getId();
    }

    /**
     * Checks registration first, then restores the tokens, then the user record; tokens are
     * restored even when no login is stored, in which case currentUser is not rebuilt.
     */
    public static void loadConfig() {
        SharedPreferences sharedPreferences = App.applicationContext.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        registered = sharedPreferences.getBoolean(REGISTERED, false);
        if (!registered) {
            // Only the file is cleared here; token, refreshToken and currentUser keep whatever
            // values they already held in memory.
            clearAll();
            return;
        }
        token = sharedPreferences.getString("token", null);
        refreshToken = sharedPreferences.getString("refreshToken", null);
        String login = sharedPreferences.getString("login", null);
        MyLog.e("User Info", "login = " + login);
        MyLog.e("User Info", "id = " + sharedPreferences.getString("id", ""));
        if (login != null) {
            // Missing keys get defaults: id becomes "", while avatar and name become null.
            currentUser = new User();
            currentUser.setLogin(login);
            currentUser.setId(sharedPreferences.getString("id", ""));
            currentUser.setAvatar(sharedPreferences.getString("avatar", null));
            currentUser.setName(sharedPreferences.getString("name", null));

            // Skipped until activateCompany or enableCompany has set the flag, so saved company,
            // rank, mentor and membership values stay unread after disableCompany.
            if (sharedPreferences.getBoolean(COMPANY_ENABLED, false)) {
                Company company = new Company();
                company.setId(sharedPreferences.getString(COMPANY_ID, null));
                company.setName(sharedPreferences.getString(COMPANY_NAME, null));
                company.setLogo(sharedPreferences.getString(COMPANY_LOGO, null));
                company.setDescription(sharedPreferences.getString(COMPANY_DESC, null));
                currentUser.setCompany(company);

                Rank rank = new Rank();
                rank.setId(sharedPreferences.getString(RANK_ID, null));
                rank.setName(sharedPreferences.getString(RANK_NAME, null));
                rank.setLogo(sharedPreferences.getString(RANK_LOGO, null));
                rank.setCompanyId(sharedPreferences.getString(RANK_COMPANY_ID, null));
                currentUser.setRank(rank);

                currentUser.setMentorId(sharedPreferences.getString(MENTOR_ID, null));
                currentUser.setDistrId(sharedPreferences.getString(DISTR_ID, ""));
                currentUser.setStrCount(sharedPreferences.getInt(STR_COUNT, 0));

            }

        }
    }

    public static boolean isRegistered() {
        return registered;
    }

    /**
     * The file is updated before the field, but the field flips at once even though apply() writes
     * asynchronously.
     */
    public static void setRegistered() {
        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();
        editor.putBoolean(REGISTERED, true);
        editor.apply();
        registered = true;
    }

    /**
     * Copies a membership into currentUser and the file; getCompany() and getRank() must be
     * non-null because their fields are read directly. The mentor status and mentor id go through
     * their own editors and apply at once, while team count, distr id, company and rank are
     * applied together at the end. The company-enabled flag is not touched, so loadConfig restores
     * these values only once it is set elsewhere.
     */
    public static void saveMemberShip(Membership membership) {

        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();

        currentUser.setStrCount(membership.getTeamCount());
        currentUser.setDistrId(membership.getDistrId());

        setMentorStatus(membership.getMentorShipStatus());

        // The null check keeps equals off a null status; only ACCEPTED sets hide_mentor_status in
        // the separate Prefs store, and no status clears it.
        if (membership.getMentorShipStatus() != null) {
            if (membership.getMentorShipStatus().equals(MentorStatus.ACCEPTED)) {
                Prefs.getInstance().save("hide_mentor_status", true);
            }
        }

        editor.putInt(STR_COUNT, membership.getTeamCount());
        editor.putString(DISTR_ID, membership.getDistrId());




        currentUser.setCompany(membership.getCompany());
        editor.putString(COMPANY_ID, membership.getCompany().getId());
        editor.putString(COMPANY_NAME, membership.getCompany().getName());
        editor.putString(COMPANY_LOGO, membership.getCompany().getLogo());
        editor.putString(COMPANY_DESC, membership.getCompany().getDescription());


        currentUser.setRank(membership.getRank());
        editor.putString(RANK_ID, membership.getRank().getId());
        editor.putString(RANK_NAME, membership.getRank().getName());
        editor.putString(RANK_LOGO, membership.getRank().getLogo());
        editor.putString(RANK_COMPANY_ID, membership.getRank().getCompanyId());

        // A null mentor is ignored, so the previously stored mentor id remains.
        updateMentor(membership.getMentor());

        editor.apply();
    }

    /**
     * Each company field is saved separately; putString with a null value removes that key, so
     * loadConfig later reads null for it.
     */
    public static void saveCompany(Company company) {
        currentUser.setCompany(company);
        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();
        editor.putString(COMPANY_ID, company.getId());
        editor.putString(COMPANY_NAME, company.getName());
        editor.putString(COMPANY_LOGO, company.getLogo());
        editor.putString(COMPANY_DESC, company.getDescription());
        editor.apply();
    }

    /**
     * Reads memory only, so currentUser and its company must both be set.
     */
    public static String getCompanyId() {
        return currentUser.getCompany().getId();
    }

    public static void saveRank(Rank rank) {
        currentUser.setRank(rank);
        SharedPreferences.Editor editor = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit();
        editor.putString(RANK_ID, rank.getId());
        editor.putString(RANK_NAME, rank.getName());
        editor.putString(RANK_LOGO, rank.getLogo());
        editor.putString(RANK_COMPANY_ID, rank.getCompanyId());
        editor.apply();
    }

    /**
     * Reads the preferences on every call; values written with apply() elsewhere are already
     * visible here because SharedPreferences updates its in-memory map first.
     */
    public static boolean isCompanyEnabled() {
        SharedPreferences sharedPreferences = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE);
        return sharedPreferences.getBoolean(COMPANY_ENABLED, false);
    }

    /**
     * Sets the flag only when the key is absent, so a false stored by disableCompany survives.
     * Example: after disableCompany, activateCompany leaves false, while enableCompany below sets
     * true either way.
     */
    public static void activateCompany() {
        SharedPreferences sharedPreferences = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE);
        if (!sharedPreferences.contains(COMPANY_ENABLED)) {
            sharedPreferences.edit().putBoolean(COMPANY_ENABLED, true).apply();
        }
    }

    public static void enableCompany() {
        SharedPreferences sharedPreferences = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(COMPANY_ENABLED, true).apply();
    }

    /**
     * Removes every key in the file, including the registered flag and tokens, but leaves the
     * static fields untouched.
     */
    public static void clearAll() {
        App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit().clear().apply();
    }


    /**
     * Clears the company in memory and marks it disabled; rank, mentor id and membership keys stay
     * stored, but loadConfig skips them while the flag is false. Removing mentorStatus makes
     * getMentorStatus fall back to MentorStatus.NULL.
     */
    public static void disableCompany() {
        currentUser.setCompany(null);
        SharedPreferences sharedPreferences = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(COMPANY_ENABLED, false).apply();
        sharedPreferences.edit().remove("mentorStatus").apply();
    }

    public static String getMentorStatus() {
        return App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).getString("mentorStatus", MentorStatus.NULL);
    }

    /**
     * Passing null to putString removes the key, so a null status also makes getMentorStatus
     * return MentorStatus.NULL.
     */
    public static void setMentorStatus(String status) {
        App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit().putString("mentorStatus", status).apply();
    }


    /**
     * Stores only the id; unlike updateMentor it does not hand a user record to UsersManager.
     */
    public static void setMentor(String mentorId) {
        currentUser.setMentorId(mentorId);
        App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE).edit().putString(MENTOR_ID, mentorId).apply();
    }

    /**
     * Does nothing for a null mentor; otherwise records the id in memory and in the file and
     * passes the full record to UsersManager.
     */
    public static void updateMentor(User mentor) {
        if (mentor != null) {
            SharedPreferences sharedPreferences = App.applicationContext.getSharedPreferences("userconfig", MODE_PRIVATE);
            currentUser.setMentorId(mentor.getId());
            sharedPreferences.edit().putString(MENTOR_ID, mentor.getId()).apply();
            UsersManager.getInstance().updateMentorInfo(mentor);
        }

    }

}
