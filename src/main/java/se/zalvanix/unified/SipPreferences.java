/*
 * Reads SIP and geofence settings from the SharedPreferences file named FlutterSharedPreferences,
 * whose keys carry the "flutter." prefix used by the Flutter shared_preferences plugin. Companion
 * holds one process-wide instance: getOrCreate builds it from the first context it is given and
 * returns that same instance on every later call, ignoring later contexts.
 */
package se.zalvanix.unified;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.sip.call.SipAccount;

import kotlin.text.StringsKt;

public final class SipPreferences {
    private static SipPreferences instance;
    public static final Companion companion = new Companion();

    private SharedPreferences prefs;

    public SipPreferences(Context context) {
        prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    public final SipAccount getSipAccount() {
        try {
            String accountData = prefs.getString("flutter.sip_account_data", "");
            // An absent or empty value yields null; otherwise the JSON text is parsed into an
            // account, and a parse failure is rethrown unchecked.
            if (accountData != null && accountData.length() > 0) {
                return SipAccount.CREATOR.fromJson(new JSONObject(accountData));
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final boolean hasGeofenceErrorLog() {
        String value = prefs.getString("flutter.geofence_android_error_log", "");
        // Whitespace-only text counts as no log, so only non-blank text returns true.
        return !(value == null || StringsKt.isBlank(value));
    }

    public final String getConnectionMethod() {
        String connectionMethod = prefs.getString("flutter.sip_connection_method", "wifi");
        // The null check covers a stored null, so callers never get null and receive "wifi" by
        // default.
        if (connectionMethod == null) {
            connectionMethod = "wifi";
        }

        return connectionMethod;
    }

    public final boolean usePjSip() {
        // False when the key was never written.
        return prefs.getBoolean("flutter.use_pj_sip", false);
    }

    // Lets a checked exception such as JSONException pass without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public final SipPreferences getInstance() {
            return instance;
        }

        public final void setInstance(SipPreferences preferences) {
            instance = preferences;
        }

        public final SipPreferences getOrCreate(Context context) {
            if (getInstance() == null) {
                setInstance(new SipPreferences(context));
            }

            return getInstance();
        }
    }
}
