package app.model;

import org.json.JSONObject;

/** One entry of the user's contacts (GET /user/contacts). */
public final class Contact {

   private final String id;
   private final String name;

   /**
    * A missing or null id or name reads as "", never null.
    */
   public Contact(JSONObject json) {
      this.id = Call2.text(json, "id");
      this.name = Call2.text(json, "name");
   }

   public String getId() { return id; }

   public String getName() { return name; }
}
