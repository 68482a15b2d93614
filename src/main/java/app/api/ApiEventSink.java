package app.api;

import model.Call2;
import model.Contact;
import model.Queue;
import model.User;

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
