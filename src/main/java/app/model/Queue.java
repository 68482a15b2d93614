/*
 * Holds a queue's fixed identity fields and two replaceable JSON arrays, callers and members.
 * Member counts are computed from the current members array on each call rather than cached.
 * Missing arrays start as empty ones, so the counters never see null unless a setter passes one
 * in.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call queue (GET /user/queues and live queue events). Its member counts follow its members,
 * which a live event replaces; a member that is not paused is available.
 */
public final class Queue {

   private final String id;
   private final String name;
   private final String number;
   private JSONArray callers;
   private JSONArray members;
   private boolean selected;

   public Queue(JSONObject json) {
      this.id = Call2.text(json, "id");
      this.name = Call2.text(json, "name");
      this.number = Call2.text(json, "number");
      // optJSONArray returns null for a missing key or for a value that is not an array, and both
      // cases start with an empty array.
      this.callers = json.optJSONArray("callers") != null ? json.optJSONArray("callers") : new JSONArray();
      this.members = json.optJSONArray("members") != null ? json.optJSONArray("members") : new JSONArray();
   }

   public String getId() { return id; }

   public String getName() { return name; }

   public String getNumber() { return number; }

   public JSONArray getCallers() { return callers; }

   public void setCallers(JSONArray callers) { this.callers = callers; }

   public JSONArray getMembers() { return members; }

   public void setMembers(JSONArray members) { this.members = members; }

   public int getTotalMembers() { return members.length(); }

   /**
    * Counts only object entries whose paused flag is not true, and a missing paused reads as
    * false. Members [{paused:false},{paused:true},{}] give 2 available, while getTotalMembers
    * counts all 3 entries.
    */
   public int getAvailableMembers() {
      int available = 0;
      for (int i = 0; i < members.length(); i++) {
         JSONObject member = members.optJSONObject(i);
         if (member != null && !member.optBoolean("paused")) {
            available++;
         }
      }
      return available;
   }

   public boolean getSelected() { return selected; }

   public void setSelected(boolean selected) { this.selected = selected; }
}
