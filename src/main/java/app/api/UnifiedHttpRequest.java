/*
 * Bundles the HTTP method, the path and query appended to the client's host, and an optional
 * payload for one API call, compared and hashed as a value over all three fields. The client fills
 * it in from get, post and delete and reads the payload as name-value pairs when it is a list.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

public final class UnifiedHttpRequest {

   /**
    * May be null; the client turns any value that is not a list into the empty object {}.
    */
   private final Object data;
   private final String method;
   private final String query;

   public UnifiedHttpRequest(String method, String query, Object data) {
      Intrinsics.checkNotNullParameter(method, "method");
      Intrinsics.checkNotNullParameter(query, "query");
      this.method = method;
      this.query = query;
      this.data = data;
   }

   public final Object getData() {
      return this.data;
   }

   public final String getMethod() {
      return this.method;
   }

   public final String getQuery() {
      return this.query;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof UnifiedHttpRequest)) {
         return false;
      }
      UnifiedHttpRequest unifiedHttpRequest = (UnifiedHttpRequest) obj;
      if (Intrinsics.areEqual(this.method, unifiedHttpRequest.method) && Intrinsics.areEqual(this.query, unifiedHttpRequest.query) && Intrinsics.areEqual(this.data, unifiedHttpRequest.data)) {
         return true;
      }
      return false;
   }

   public int hashCode() {
      int i = ((this.method.hashCode() * 31) + this.query.hashCode()) * 31;
      Object obj = this.data;
      return i + (obj == null ? 0 : obj.hashCode());
   }

   public String toString() {
      return "UnifiedHttpRequest(method=" + this.method + ", query=" + this.query + ", data=" + this.data + ')';
   }
}
