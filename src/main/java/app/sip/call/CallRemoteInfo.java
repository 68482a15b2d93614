/*
 * Extracts a display name and a SIP user part from the remote URI of a pjsua2 CallInfo, once, in
 * the constructor. The quoted-name pattern is tried first and the plain URI pattern is the
 * fallback. If the info is null, the URI is empty or neither pattern matches, the defaults remain:
 * an empty name and the "Unknown" user, a value the Companion also exposes. Setters let callers
 * overwrite either value afterwards.
 */
package app.sip.call;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.CallInfo;

public final class CallRemoteInfo {
    private static final String UNKNOWN = "Unknown";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final String getUnknown() {
            return CallRemoteInfo.UNKNOWN;
        }
    }

    private final Pattern displayNamePattern;

    private final Pattern plainUriPattern;

    private final CallInfo callInfo;

    private String displayName = "";

    private String userPart = UNKNOWN;

    public CallRemoteInfo(CallInfo info) {
        // Group 1 is the text inside the opening quotes and must not be empty; group 2 is the user
        // between "sip:" and the first "@". For "Desk" <sip:1001@host>, the name is Desk and the
        // user is 1001. The host group is not read.
        this.displayNamePattern = Pattern.compile("^\"([^\"]+).*?sip:(.*?)@(.*?)>$");

        // This pattern also requires a closing ">", so a bare sip:1001@host without angle brackets
        // matches neither pattern and keeps the defaults.
        this.plainUriPattern = Pattern.compile("^.*?sip:(.*?)@(.*?)>$");

        this.callInfo = info;
        parseRemoteUri();
    }

    // Splits a remote URI of the form "Name" <sip:user@host> or <sip:user@host>
    private final void parseRemoteUri() {
        String uri = null;
        if (this.callInfo != null) {
            uri = this.callInfo.getRemoteUri();
        }
        CharSequence remoteUri = uri;

        // A null CallInfo or an empty URI leaves displayName "" and userPart "Unknown".
        if (remoteUri == null || remoteUri.length() == 0) {
            return;
        }

        Matcher matcher = this.displayNamePattern.matcher(remoteUri);
        // matches() needs the whole string to fit. A URI with an empty quoted name, such as ""
        // <sip:1001@host>, fails here and is handled by the plain pattern instead.
        if (matcher.matches()) {
            String group1 = matcher.group(1);
            if (group1 == null) {
                group1 = "";
            }
            this.displayName = group1;

            String group2 = matcher.group(2);
            if (group2 == null) {
                group2 = "";
            }
            this.userPart = group2;
            return;
        }

        // Try plain SIP URI format as fallback
        Matcher plainMatcher = this.plainUriPattern.matcher(remoteUri);
        if (plainMatcher.matches()) {
            String user = plainMatcher.group(1);
            if (user == null) {
                user = "";
            }
            this.userPart = user;
            // The fallback form carries no name, so any earlier name is reset to empty.
            this.displayName = "";
        }
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getUserPart() {
        return this.userPart;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setUserPart(String userPart) {
        this.userPart = userPart;
    }
}
