/*
 * Copies one user's JSON into text fields once, and each absent or null field reads as an empty
 * string through Call2.text. Only status and selected change afterwards, through their setters,
 * and getState reads status back. The STATE_ constants name six status values: two in the early
 * group and four in the active one.
 */
package app.model;

import org.json.JSONObject;

/**
 * One user of the company (GET /company/users). Its state is the status that live userstatus
 * events set: ringing states are early, the in-use and hold states active.
 */
public final class User {

   public static final String STATE_EARLY_1 = "Ringing";
   public static final String STATE_EARLY_2 = "InUse&Ringing";
   public static final String STATE_ACTIVE_1 = "InUse";
   public static final String STATE_ACTIVE_2 = "Busy";
   public static final String STATE_ACTIVE_3 = "Hold";
   public static final String STATE_ACTIVE_4 = "InUse&Hold";

   private final String id;
   private final String userId;
   private final String number;
   private final String firstName;
   private final String lastName;
   private final String displayName;
   private final String username;
   private final String avatar;
   private String status;
   private boolean selected;

   public User(JSONObject json) {
      this.id = Call2.text(json, "id");
      // userId is read from pbx_user_id and id from the id key, so the two can differ.
      this.userId = Call2.text(json, "pbx_user_id");
      this.number = Call2.text(json, "number");
      this.firstName = Call2.text(json, "first_name");
      this.lastName = Call2.text(json, "last_name");
      this.displayName = Call2.text(json, "display_name");
      this.username = Call2.text(json, "username");
      this.avatar = Call2.text(json, "avatar");
      // Starts from the JSON status, or an empty string when it is absent, which matches none of
      // the STATE_ constants until setStatus replaces it.
      this.status = Call2.text(json, "status");
   }

   public String getId() { return id; }

   /** The PBX user id that live userstatus events name. */
   public String getUserId() { return userId; }

   public String getNumber() { return number; }

   /**
    * Returns the first name only, the same as getFirstName; lastName and displayName are not
    * combined in.
    */
   public String getName() { return firstName; }

   public String getFirstName() { return firstName; }

   public String getLastName() { return lastName; }

   public String getDisplayName() { return displayName; }

   public String getUsername() { return username; }

   public String getAvatar() { return avatar; }

   public String getState() { return status; }

   public void setStatus(String status) { this.status = status; }

   public boolean isSelected() { return selected; }

   public void setSelected(boolean selected) { this.selected = selected; }
}
