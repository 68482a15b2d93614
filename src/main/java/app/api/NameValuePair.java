/*
 * Pairs a required name with an optional value; the API client turns a list of these into a JSON
 * object body, one field per pair. Equality and hashing cover both fields.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

public final class NameValuePair {

   private String name;
   private String value;

   public NameValuePair(String name, String value) {
      Intrinsics.checkNotNullParameter(name, "name");
      this.name = name;
      this.value = value;
   }

   public final String getName() {
      return this.name;
   }

   public final String getValue() {
      return this.value;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof NameValuePair)) {
         return false;
      }
      NameValuePair nameValuePair = (NameValuePair) obj;
      if (Intrinsics.areEqual(this.name, nameValuePair.name) && Intrinsics.areEqual(this.value, nameValuePair.value)) {
         return true;
      }
      return false;
   }

   public int hashCode() {
      // A null value adds 0, so the hash is the name's hash times 31 whenever the value is absent.
      int i = this.name.hashCode() * 31;
      String str = this.value;
      return i + (str == null ? 0 : str.hashCode());
   }

   public String toString() {
      return "BasicNameValuePair(name=" + this.name + ", value=" + this.value + ')';
   }
}
