/*
 * Keeps one websocket to an events endpoint, authenticates it with the stored bearer token and
 * turns incoming text frames into listener calls. connect opens the socket asynchronously; its
 * callback sends an authenticate frame, stores the session and installs close, end and text
 * callbacks, and close and end clear the stored session. Text frames starting with a[ are
 * unwrapped by handleApiEvent and routed by event type to the queue, user status and calls
 * handlers, which build model objects for the listener set through setEventListener. The nested
 * factory creates and returns one shared instance.
 */
package app.api;

import android.content.SharedPreferences;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.model.Call2;
import app.model.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealtimeEventClient {

   /**
    * Shared factory whose getOrCreate creates the instance on first use and returns it afterwards.
    */
   public static final RealtimeEventClientFactory factory = new RealtimeEventClientFactory();

   // Programlig singleton referens, hanteras endast av factory-klassen
   private static RealtimeEventClient instance = null;

   private final String logTag = RealtimeEventClient.class.getSimpleName();
   private final String baseUrl = "https://events.example";
   private final SharedPreferences preferences;
   /**
    * Null until setEventListener is called; events that arrive before then are parsed and dropped.
    */
   private EventListener listener;
   /**
    * connect treats a non-null value as already connected; disconnect and the close and end
    * callbacks reset it to null.
    */
   private WebSocket websocketSession;
   private String socketUrl = "";
   /**
    * Guards connect and disconnect against each other, but each uses tryLock and gives up rather
    * than waiting.
    */
   private ReentrantLock connectLock = new ReentrantLock();
   // Whether a socket is wanted: set by connect, cleared by disconnect.
   private volatile boolean connectRequested;
   /**
    * Field initialisers run before the constructor body, so both ids exist when socketUrl is
    * built.
    */
   private final String serverId = randomDigits();
   private final String connectionId = randomSessionId();

   public RealtimeEventClient(SharedPreferences preferences) {
      Intrinsics.checkNotNullParameter(preferences, "preferences");
      this.preferences = preferences;
      socketUrl = baseUrl + '/' + this.serverId + '/' + connectionId + "/websocket";
   }

   public static RealtimeEventClient getInstance() {
      return instance;
   }

   public static void setInstance(RealtimeEventClient realtimeEventClient) {
      instance = realtimeEventClient;
   }

   /**
    * Three digits 0 to 9, each from Math.random scaled by 10 and truncated, so values range from
    * 000 to 999 with leading zeros kept.
    */
   private String randomDigits() {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < 3; i++) {
         builder.append((int) (Math.random() * 10));
      }
      return builder.toString();
   }

   /**
    * Draws eight characters uniformly from the 37 allowed ones.
    */
   private String randomSessionId() {
      // Tillåtna tecken i session-id
      String allowedChars = "abcdefghijklmnopqrstuvwxyz0123456789_";
      char[] chars = allowedChars.toCharArray();

      StringBuilder sb = new StringBuilder();
      Random random = new SecureRandom();

      for (int i = 0; i < 8; i++) {
         sb.append(chars[random.nextInt(chars.length)]);
      }

      return sb.toString();
   }


   /**
    * Expects frames shaped like a["[\"type\",{...}]"]: the outer array's string is the inner
    * array. Any parse failure is logged and the frame is dropped.
    */
   private void handleApiEvent(String message) {
      try {
           // The offset 1 skips the leading a; the first string of the outer array is the event.
           String jsonString = new JSONArray(message.substring(1)).getString(0); // Extract JSON string within the array
           // The inner string is itself JSON: element 0 is the event type, element 1 its data
           // object.
           JSONArray jsonArray = new JSONArray(jsonString);
           String messageType = jsonArray.getString(0);
           JSONObject jsonObject = jsonArray.getJSONObject(1);

           if (jsonObject != null) {
              // Lowercasing with a fixed locale makes matching independent of device language, so
              // Queue and QUEUE route the same.
              messageType = messageType.toLowerCase(Locale.ENGLISH);
               switch (messageType) {
                   case "queue":
                       handleQueueEvent(jsonObject);
                       break;
                   case "userstatus":
                       handleUserStatusEvent(jsonObject);
                       break;
                   case "usercalls":
                       handleCallsEvent(jsonObject);
                       break;
                   // Other types are ignored without logging.
                   default:
                       break;
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
           Log.e(logTag, "processApiEvent ERROR: " + Unit.INSTANCE);
       } 
   }

   /**
    * Notifies any set listener even with an empty list: a missing calls key or a calls value of []
    * yields an empty list, and a parse error part way through delivers the calls built before it.
    */
   private void handleCallsEvent(JSONObject jsonObject) throws JSONException {
      List<Call2> calls = new ArrayList<>();

      if (jsonObject.has("calls") && !Intrinsics.areEqual(jsonObject.get("calls").toString(), "[]")) {
         try {
            JSONObject callsJsonObject = jsonObject.getJSONObject("calls");

            // Each key is passed to Call2 together with its object value, one call per key.
            Iterator<String> iter = callsJsonObject.keys();
             while (iter.hasNext()) {
                 String key = iter.next();
                 JSONObject callJsonObject = callsJsonObject.getJSONObject(key);
                 Call2 call = new Call2(key, callJsonObject);
                 calls.add(call);
             }
         } catch (Exception e) {
                 e.printStackTrace();
                 Log.e(logTag, "processCallsEvent ERROR: " + Unit.INSTANCE);
                 
         }

      }

      EventListener eventListener = this.listener;
      if (eventListener != null) {
         eventListener.onCallsUpdated(calls);
      }
   }

   /**
    * synchronized makes queue events on this instance run one at a time; a missing or non-object
    * queue field is logged and no listener call is made.
    */
   private synchronized void handleQueueEvent(JSONObject jsonObject) {
      try {
         JSONObject queueJsonObject = jsonObject.getJSONObject("queue");
         Queue queue = new Queue(queueJsonObject);

         EventListener listener = this.listener;
         if (listener != null) {
            listener.onQueueUpdated(queue);
         }
      } catch (Exception e) {
          e.printStackTrace();
          Log.e(logTag, "processQueueMessage ERROR: " + Unit.INSTANCE);
      }
   }


   /**
    * Missing or JSON null fields stay empty, and the listener is called only when both the user id
    * and status are non-blank; numeric values are passed in string form, e.g. 42 becomes "42".
    */
   private void handleUserStatusEvent(JSONObject jsonObject) {
      String pbxUserId = "";
      String status = "";

      if (!jsonObject.isNull("pbx_user_id")) {
          pbxUserId = jsonObject.opt("pbx_user_id") != null ? jsonObject.opt("pbx_user_id").toString() : "";
      }

      if (!jsonObject.isNull("status")) {
          status = jsonObject.opt("status") != null ? jsonObject.opt("status").toString() : "";
      }

      // Handle the user status event
      if (!StringsKt.isBlank(pbxUserId) && !StringsKt.isBlank(status)) {
          EventListener listener = this.listener;
          if (listener != null) {
             listener.onUserStatusChanged(pbxUserId, status);
          }
      }
   }

   /**
    * Does nothing while a session exists. tryLock skips the call if connect or disconnect already
    * holds the lock. The lock is released as soon as the connect is started, not when it
    * completes, so "CONNECTED!" is logged before the socket is open; a socket that opens after a
    * disconnect, or beside one already kept, is closed at once.
    */
   public final void connect() {
      if (websocketSession != null) {
         return;
      }

      try {

         final boolean isLocked = connectLock.tryLock();
         if (isLocked) {
            // Set before starting the open, so the callback sees it; a disconnect during the open
            // clears it.
            connectRequested = true;
            final RealtimeEventClient self = this;
            AsyncHttpClient.getDefaultInstance().websocket(
                  socketUrl, new String[0], (error, wsSession) -> {
                     if (error != null) {
                        error.printStackTrace();
                        Log.e(logTag, "WebSocket connect error: " + Unit.INSTANCE);
                     }
                     else if (!self.connectRequested || self.websocketSession != null) {
                        wsSession.close();
                     }
                     else {
                        JSONArray requestArray;
                        try {
                           // The frame is a JSON array holding one string, which is itself the
                           // array ["authenticate",{"authorization":"Bearer <token>"}], mirroring
                           // the shape of incoming frames.
                           JSONArray body = new JSONArray();
                           body.put("authenticate");
                           JSONObject userData = new JSONObject();
                           String authToken = self.preferences.getString("flutter.auth_token_key", "");
                           userData.put("authorization", "Bearer " + authToken);
                           body.put(userData);
                           requestArray = new JSONArray();
                           requestArray.put(body.toString());
                        }
                        catch (JSONException e) {
                           e.printStackTrace();
                           Log.e(logTag, "EXEPTION: " + Unit.INSTANCE);
                           // Closing on failure leaves websocketSession null, so connect can be
                           // called again.
                           wsSession.close();
                           return;
                        }
                        wsSession.send(requestArray.toString());
                        // The session is stored only after the auth message is sent.
                        self.websocketSession = wsSession;
                        // Close and end both close the stored session if any and reset it to null,
                        // which lets a later connect open a fresh socket.
                        self.websocketSession.setClosedCallback((Exception e) -> {
                           Unit stackTracePrinted = null;
                           if (e != null) {
                              e.printStackTrace();
                              stackTracePrinted = Unit.INSTANCE;
                           }
                           Log.e(logTag, "WebSocket CLOSED " + stackTracePrinted);
                           if (self.websocketSession != null) {
                              self.websocketSession.close();
                           }
                           self.websocketSession = null;
                           return;
                        });
                        if (self.websocketSession != null) {
                           self.websocketSession.setEndCallback((Exception e) -> {
                              Unit stackTracePrinted = null;
                              if (e != null) {
                                 e.printStackTrace();
                                 stackTracePrinted = Unit.INSTANCE;
                              }
                              Log.e(logTag, "WebSocket ENDED " + stackTracePrinted);
                              if (self.websocketSession != null) {
                                 self.websocketSession.close();
                              }
                              self.websocketSession = null;
                              return;
                           });
                        }
                        if (self.websocketSession != null) {
                           // Binary frames are ignored
                           self.websocketSession.setDataCallback((emitter, data) -> {});
                        }
                        if (self.websocketSession != null) {
                           // Only a[ frames carry events; other text frames are dropped.
                           self.websocketSession.setStringCallback((msg) -> {
                                 if (StringsKt.startsWith(msg, "a[", false)) {
                                    self.handleApiEvent(msg);
                                 }
                                 return;
                           });
                        }
                     }
                  });
                  
            connectLock.unlock();
            Log.i(logTag, "CONNECTED!");
         }

         
      }
      catch (Exception e2) {
         e2.printStackTrace();
         Log.e(logTag, "websocket connect error: " + Unit.INSTANCE);
      }
   }

   /**
    * Clears connectRequested even when the lock is busy, so a socket still being opened is closed
    * by its callback; the current session is closed and dropped only when the lock is free.
    */
   public final void disconnect() {
      connectRequested = false;
      try {
         final boolean isLocked = connectLock.tryLock();
         if (isLocked) {
            if (websocketSession != null) {
               websocketSession.close();
            }
            websocketSession = null;
            connectLock.unlock();
            Log.i(logTag, "DISCONNECTED!");
         }
      } catch (Exception e) {
         e.printStackTrace();
         Log.e(logTag, "websocket disconnect error: " + Unit.INSTANCE);
      }
   }

   /**
    * Replaces any earlier listener; only one receives events.
    */
   public final void setEventListener(EventListener eventListener) {
      Intrinsics.checkNotNullParameter(eventListener, "eventListener");
      this.listener = eventListener;
   }

   
   /**
    * getOrCreate keeps the first preferences it is given; later calls return the same client and
    * ignore their argument.
    */
   public static final class RealtimeEventClientFactory {

      private RealtimeEventClientFactory() {}

      public RealtimeEventClient getOrCreate(SharedPreferences preferences) {
         Intrinsics.checkNotNullParameter(preferences, "preferences");
         
         if (RealtimeEventClient.getInstance() == null) {
            RealtimeEventClient.setInstance(new RealtimeEventClient(preferences));
         }
         return RealtimeEventClient.getInstance();
      }
   }

}
