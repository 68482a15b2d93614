/*
 * Sends JSON requests to the API host over okhttp and keeps the bearer token they carry. get, post
 * and delete wrap their arguments in a UnifiedHttpRequest for execute, which builds the URL, a
 * JSON body from name-value pairs and the headers, blocks until the reply arrives and passes it to
 * parseResponse for an ApiResponse holding the text or "ERROR". Tokens and expiry are read from
 * shared preferences at construction; ensureAuthenticated keeps a fresh token and otherwise calls
 * refreshToken, which saves the new access token and expiry. ApiPaths builds the query paths.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeblinkApiClient {

   public static final ApiPaths paths = new ApiPaths();

   private final String baseUrl;
   private final SharedPreferences preferences;
   /**
    * Requests to this path and credentialsPath are sent without the Authorization header.
    */
   private final String refreshPath;
   private final String credentialsPath;
   private final OkHttpClient httpClient;
   /**
    * Loaded from preferences and replaced by refreshToken; null stored values become empty
    * strings.
    */
   private String authToken;
   private String refreshToken;
   private final String userAgent;
   /**
    * A missing stored expiry reads as 0 milliseconds, the start of the epoch, so the token counts
    * as stale and the first ensureAuthenticated refreshes it.
    */
   private Calendar tokenExpiry;

   public WeblinkApiClient(Context context, String baseUrl, SharedPreferences preferences) {
      this.refreshPath = "/oauth2/refresh-token";
      this.credentialsPath = "/oauth2/user-credentials";
      this.httpClient = new OkHttpClient();
      this.baseUrl = baseUrl;
      this.preferences = preferences;
      String storedAuthToken = preferences.getString("flutter.auth_token_key", "");
      this.authToken = storedAuthToken == null ? "" : storedAuthToken;
      String storedRefreshToken = preferences.getString("flutter.refresh_token_key", "");
      this.refreshToken = storedRefreshToken == null ? "" : storedRefreshToken;
      this.userAgent = String.format("Acme-Unified-v%d-Flutter", 639);
      Calendar expirationDate = Calendar.getInstance();
      expirationDate.setTimeInMillis(preferences.getLong("flutter.oauth_token_expires_at", 0));
      this.tokenExpiry = expirationDate;
   }

   /**
    * Only a 2xx status with a non-media content type returns the body text; any other status
    * returns "ERROR" while keeping the code, e.g. 404 gives ApiResponse(404, "ERROR"). The content
    * type is compared as the whole header value.
    */
   private ApiResponse parseResponse(UnifiedHttpRequest request, UnifiedHttpResponse response) throws IOException {
      boolean isSuccess = false;
      if (200 <= response.getStatusCode() && response.getStatusCode() < 300) {
         isSuccess = true;
      }
      if (isSuccess) {
         // Audio and image responses are not returned as text
         switch (response.getContentType()) {
            case "audio/mp3":
            case "audio/mpeg":
            case "audio/x-wav":
            case "image/jpg":
            case "image/png":
            case "image/svg+xml":
            case "image/vd+xml":
            case "image/xml":
               return new ApiResponse(response.getStatusCode(), "ERROR");
            default:
               // string() reads and consumes the body, so this must happen before execute closes
               // the response.
               return new ApiResponse(response.getStatusCode(), response.getBody().string());
         }
      }
      return new ApiResponse(response.getStatusCode(), "ERROR");
   }

   private boolean isTokenFresh() {
      if (StringsKt.isBlank(this.authToken)) {
         return false;
      }
      // The token counts as fresh while it is valid for at least 15 more minutes
      Calendar interval = Calendar.getInstance();
      // With an expiry at 10:20, a check at 10:04 compares 10:19 < 10:20 and counts as fresh,
      // while a check at 10:05 does not.
      interval.add(Calendar.MINUTE, 15);
      return interval.compareTo(this.tokenExpiry) < 0;
   }

   /**
    * Network and HTTP failures do not throw: a missing body or any exception during the call gives
    * ApiResponse(null, "ERROR"); only a malformed URL is rethrown.
    */
   private ApiResponse execute(UnifiedHttpRequest request) {
      String data = "";
      URL url;
      try {
         url = new URL("https://" + this.baseUrl + request.getQuery());
      } catch (MalformedURLException ex) {
         throw sneakyThrow(ex);
      }
      // Only list payloads are encoded; other data, including null, leaves the body as {}. Items
      // that are not NameValuePair are skipped and do not clear isFirst.
      if (TypeIntrinsics.isMutableList(request.getData())) {
         boolean isFirst = true;
         for (Object pairObject : (List) request.getData()) {
            if (pairObject instanceof NameValuePair) {
               NameValuePair pair = (NameValuePair) pairObject;
               // A null value is written bare, giving JSON null, e.g. "note":null.
               if (pair.getValue() == null) {
                  if (isFirst) {
                     data = data + '\"' + pair.getName() + "\":" + pair.getValue();
                  } else {
                     data = data + ",\"" + pair.getName() + "\":" + pair.getValue();
                  }
               } else {
                  String value = pair.getValue();
                  // A value starting with [ is inserted raw as a JSON array; any other value is
                  // quoted and escaped. For pairs a=1, b=null, c=[2] the payload is
                  // {"a":"1","b":null,"c":[2]}.
                  if (StringsKt.startsWith(value, "[", false)) {
                     if (isFirst) {
                        data = data + '\"' + pair.getName() + "\":" + pair.getValue();
                     } else {
                        data = data + ",\"" + pair.getName() + "\":" + pair.getValue();
                     }
                  } else if (isFirst) {
                     data = data + '\"' + pair.getName() + "\":" + JSONObject.quote(pair.getValue());
                  } else {
                     data = data + ",\"" + pair.getName() + "\":" + JSONObject.quote(pair.getValue());
                  }
               }
               isFirst = false;
            }
         }
      }
      String jsonPayload = '{' + data + '}';
      MediaType mediaType = MediaType.Companion.get("application/json; charset=utf-8");
      RequestBody body = RequestBody.Companion.create(jsonPayload, mediaType);

      Request httpRequest;
      Request.Builder builder;
      // Credential and refresh calls omit the bearer token; GET requests get no body, since the
      // builder's default method is GET; every other method sends the JSON body.
      if (Intrinsics.areEqual(request.getQuery(), this.credentialsPath) || Intrinsics.areEqual(request.getQuery(), this.refreshPath)) {
         builder = new Request.Builder().url(url).addHeader("User-Agent", this.userAgent).addHeader("Accept-Language", "sv-SE").method(request.getMethod(), body);
      } else if (Intrinsics.areEqual(request.getMethod(), "GET")) {
         builder = new Request.Builder().url(url).addHeader("Authorization", "Bearer " + authToken).addHeader("User-Agent", this.userAgent).addHeader("Accept-Language", "sv-SE");
      } else {
         builder = new Request.Builder().url(url).addHeader("Authorization", "Bearer " + authToken).addHeader("User-Agent", this.userAgent).addHeader("Accept-Language", "sv-SE").method(request.getMethod(), body);
      }
      httpRequest = builder.build();

      // The response is closed on every path, so its connection goes back to the pool.
      try (Response httpResponse = this.httpClient.newCall(httpRequest).execute()) {
         ResponseBody responseBody = httpResponse.body();
         if (responseBody == null) {
            return new ApiResponse(null, "ERROR");
         }
         // A missing Content-Type becomes an empty string, which parseResponse treats as text.
         String contentType = httpResponse.header("Content-Type");
         UnifiedHttpResponse unifiedResponse = new UnifiedHttpResponse(httpResponse.code(), responseBody, contentType != null ? contentType : "");

         return parseResponse(request, unifiedResponse);

      } catch (Exception ex) {
         return new ApiResponse(null, "ERROR");
      }
   }

   /**
    * delete, get and post differ only in the method name and all return execute's result.
    */
   public final ApiResponse delete(String query, Object data) {
      Intrinsics.checkNotNullParameter(query, "query");
      return execute(new UnifiedHttpRequest("DELETE", query, data));
   }

   public final ApiResponse get(String query, Object data) {
      Intrinsics.checkNotNullParameter(query, "query");
      return execute(new UnifiedHttpRequest("GET", query, data));
   }

   public final ApiResponse post(String query, Object data) {
      Intrinsics.checkNotNullParameter(query, "query");
      return execute(new UnifiedHttpRequest("POST", query, data));
   }

   /**
    * Posts the stored refresh token as JSON to the refresh path. Returns false on an "ERROR" reply
    * or a blank access token; a non-JSON reply or one without access_token or expires_in throws
    * JSONException unchecked. Only the access token and expiry are updated in memory and
    * preferences.
    */
   public final boolean refreshToken() {
      try {
         ArrayList params = new ArrayList();
         params.add(new NameValuePair("grant_type", "refresh_token"));
         params.add(new NameValuePair("client_id", "YOUR_CLIENT_ID"));
         params.add(new NameValuePair("refresh_token", refreshToken));
         ApiResponse response = post(this.refreshPath, params);
         if (Intrinsics.areEqual(response.getBody(), "ERROR")) {
            return false;
         }
         JSONObject json = new JSONObject(response.getBody());
         String accessToken = json.getString("access_token");
         if (!StringsKt.isBlank(accessToken)) {
            this.authToken = accessToken;
            Calendar expirationDate = Calendar.getInstance();
            // expires_in=3600 puts the expiry one hour from now.
            expirationDate.add(Calendar.SECOND, json.getInt("expires_in"));
            // apply writes preferences asynchronously, while the fields are updated at once for
            // the next request.
            this.preferences.edit().putString("flutter.auth_token_key", accessToken).putLong("flutter.oauth_token_expires_at", expirationDate.getTimeInMillis()).apply();
            this.tokenExpiry = expirationDate;
            return true;
         }
         return false;
      } catch (JSONException ex) {
         throw sneakyThrow(ex);
      }
   }

   /**
    * Returns true without network traffic while the token is fresh; otherwise returns the result
    * of refreshToken, including its exceptions.
    */
   public final boolean ensureAuthenticated() {
      if (isTokenFresh()) {
         return true;
      }
      return refreshToken();
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Builds API paths by concatenation, e.g. channel c1 gives /channel/c1/hold; ids are inserted
    * as given, without URL encoding. atxferPath and atxferStartPath return the same path.
    */
   public final static class ApiPaths {
      private ApiPaths() {}

      public final String atxferPath(String channelId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         return "/channel/" + channelId + "/atxfer";
      }

      public final String atxferTransferPath(String channelId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         return "/channel/" + channelId + "/atxfer/transfer";
      }

      /**
       * For channel c1 and user u2 the path is /channel/c1/waiton/u2.
       */
      public final String waitOnPath(String channelId, String userId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         Intrinsics.checkNotNullParameter(userId, "userId");
         return "/channel/" + channelId + "/waiton/" + userId;
      }

      public final String dtmfPath(String channelId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         return "/channel/" + channelId + "/dtmf";
      }

      public final String holdPath(String channelId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         return "/channel/" + channelId + "/hold";
      }

      /**
       * Profile p1 with type t gives /user/profile/p1/t.
       */
      public final String profilePath(String profileId, String type) {
         Intrinsics.checkNotNullParameter(profileId, "profileId");
         Intrinsics.checkNotNullParameter(type, "type");
         return "/user/profile/" + profileId + '/' + type;
      }

      public final String recordPath(String channelId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         return "/channel/" + channelId + "/record";
      }

      /**
       * Keyed by recording id rather than channel: r9 gives /recording/live/r9/stop.
       */
      public final String stopRecordingPath(String recordingId) {
         Intrinsics.checkNotNullParameter(recordingId, "recordingId");
         return "/recording/live/" + recordingId + "/stop";
      }

      public final String atxferStartPath(String channelId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         return "/channel/" + channelId + "/atxfer";
      }

      public final String transferPath(String channelId) {
         Intrinsics.checkNotNullParameter(channelId, "channelId");
         return "/channel/" + channelId + "/transfer";
      }
   }
}
