/*
 * Reads one call entry from JSON into read-only fields once, at construction. Afterwards only the
 * user id list can change, because getUserIds hands out the list itself. Text fields go through
 * text(), which Contact, Queue and User reuse, so absent values read as empty strings rather than
 * null. The formatted getters derive display forms from the stored caller name and number without
 * altering them.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.network.AndroidUtilsKt;

/**
 * One call as the PBX reports it (GET /user/calls and live usercalls events): the key of the
 * calls object is the PBX's call id, the object holds the rest.
 */
public final class Call2 {

   private final String callId;
   private final int sipCallId;
   private final String sipId;
   private final String username;
   private final boolean onHold;
   private final boolean recording;
   private final String recordingId;
   private final boolean attendedTransfer;
   private final String transferName;
   private final String callerName;
   private final String callerNumber;
   private final List<String> userIds = new ArrayList<>();

   public Call2(String key, JSONObject json) {
      this.callId = key;
      // A missing sip_call_id, or one that cannot be read as a number, gives -1.
      this.sipCallId = json.optInt("sip_call_id", -1);
      this.sipId = text(json, "sip_id");
      this.username = text(json, "username");
      // optBoolean gives false when the key is missing, so on_hold, recording and
      // attended_transfer default to off.
      this.onHold = json.optBoolean("on_hold");
      this.recording = json.optBoolean("recording");
      this.recordingId = text(json, "recording_id");
      this.attendedTransfer = json.optBoolean("attended_transfer");
      this.transferName = text(json, "transfer_name");
      this.callerName = text(json, "caller_name");
      this.callerNumber = text(json, "caller_number");
      JSONArray ids = json.optJSONArray("user_ids");
      // A missing user_ids array leaves the list empty. The null check sits in the loop condition,
      // so no separate branch is needed.
      for (int i = 0; ids != null && i < ids.length(); i++) {
         userIds.add(ids.optString(i));
      }
   }

   // A missing or JSON null field reads as "".
   static String text(JSONObject json, String name) {
      return json.isNull(name) ? "" : json.optString(name);
   }

   public String getCallId() { return callId; }

   public int getSipCallId() { return sipCallId; }

   public String getSipId() { return sipId; }

   public String getUsername() { return username; }

   public boolean isOnHold() { return onHold; }

   public boolean isRecording() { return recording; }

   public String getRecordingId() { return recordingId; }

   public boolean isAttendedTransfer() { return attendedTransfer; }

   public String getTransferName() { return transferName; }

   public String getCallerName() { return callerName; }

   /**
    * Only leading and trailing whitespace goes: " Sales desk " becomes "Sales desk".
    */
   public String getFormattedCallerName() { return callerName.trim(); }

   public String getCallerNumber() { return callerNumber; }

   public String getFormattedCallerNumber() { return AndroidUtilsKt.removeWhitespace(callerNumber); }

   public List<String> getUserIds() { return userIds; }
}
