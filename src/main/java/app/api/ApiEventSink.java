package app.api;

import app.model.Call2;
import app.model.Contact;
import app.model.Queue;
import app.model.User;

import java.util.List;

/**
 * Callbacks that deliver the lists loaded from the API, and the call actions that the transfer
 * pages and dial pads ask for.
 */
public interface ApiEventSink {
   void onContactsLoaded(List<Contact> contacts);

   void onQueuesLoaded(List<Queue> queues);

   void transferCallDirect(String number);

   void putCallOnWait(String userId);

   void transferCallAttended(String number);

   void onUsersLoaded(List<User> users);

   void sendDtmf(String digit);

   void onCallsLoaded(List<Call2> calls);
}
