/*
 * Receives call-list, queue and user-status updates parsed from realtime socket frames.
 */
package app.api;

import app.model.Call2;
import app.model.Queue;

import java.util.List;

public interface EventListener {

   void onCallsUpdated(List<Call2> calls);

   void onQueueUpdated(Queue queue);

   void onUserStatusChanged(String pbxUserId, String status);
}
