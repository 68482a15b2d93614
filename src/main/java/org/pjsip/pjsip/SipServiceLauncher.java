/*
 * Static helpers that each build an explicit Intent for SipService, set an action name taken from
 * SipActions, and send it with startService. The call and update commands also attach extras that
 * the service reads. Stopping is sent as a command too, so the service itself handles shutdown.
 */
package org.pjsip.pjsip;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.sip.call.SipAccount;

/**
 * Commands for sip service
 * external clients can start sip service in the background using this.
 */
public final class SipServiceLauncher implements SipActions {
    /**
     * A single shared instance; callers use SipServiceLauncher.companion.startCall and the other
     * methods.
     */
    public static final SipServiceLauncher.Companion companion = new SipServiceLauncher.Companion(null);

    public static final class Companion {
        private Companion() {

        }
        /**
         * Delegates to the private constructor. The marker is ignored, and the static field passes
         * null.
         */
        public Companion(DefaultConstructorMarker m) {
            this();
        }

        public final void startService(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, SipService.class);
            intent.setAction(SipActions.companion.startAction());
            context.startService(intent);
        }

        public final void startCall(Context context, String numberToCall, String displayName) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(numberToCall, "numberToCall");
            Intrinsics.checkNotNullParameter(displayName, "displayName");
            Intent intent = new Intent(context, SipService.class);
            intent.setAction(SipActions.companion.callAction());
            intent.putExtra(SipActions.companion.numberExtra(), numberToCall);
            intent.putExtra(SipActions.companion.displayNameExtra(), displayName);
            context.startService(intent);
        }

        /**
         * sipAccount is not null-checked and is attached as the account extra as given.
         */
        public final void updateAccount(Context context, SipAccount sipAccount) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, SipService.class);
            intent.setAction(SipActions.companion.updateAction());
            intent.putExtra(SipActions.companion.accountExtra(), sipAccount);
            // An IllegalStateException from startService is swallowed, so the update is dropped
            // when the platform refuses to start the service, as it can for apps in the
            // background.
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
            }
        }

        public final void requestRegistration(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, SipService.class);
            intent.setAction(SipActions.companion.registerAction());
            context.startService(intent);
        }

        /**
         * Uses startService with the stop action instead of Context.stopService, so SipService
         * runs its own shutdown. A refused start is swallowed, as in updateAccount.
         */
        public final void stopService(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, SipService.class);
            intent.setAction(SipActions.companion.stopAction());
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
            }
        }

    }

}
