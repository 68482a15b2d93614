package app.api;

import app.model.Call2;
import app.model.Contact;
import app.model.Queue;
import app.model.User;

import java.util.List;

/**
 * Callbacks that deliver the results of API calls and errors.
 */
public interface ApiEventSink {
   void onRecords(List<Contact> records);

   void onQueues(List<Queue> queues);

   void onError(String message);

   void onHold(String channelId);

   void onRecordingStopped(String recordingId);

   void onAgents(List<User> agents);

   void onTransfer(String channelId);

   void onCalls(List<Call2> calls);
}
