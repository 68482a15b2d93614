/*
 * Holds one HTTP outcome as a nullable status code and a non-null body string, with equality and
 * hashing over both fields. The API client puts "ERROR" in the body for failed or non-text replies
 * and leaves the status null when no response arrived.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

public final class ApiResponse {

   private Integer statusCode;
   private String body;

   public ApiResponse(Integer statusCode, String body) {
      Intrinsics.checkNotNullParameter(body, "body");
      this.statusCode = statusCode;
      this.body = body;
   }

   public final String getBody() {
      return this.body;
   }

   public final Integer getStatusCode() {
      return this.statusCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof ApiResponse)) {
         return false;
      }
      ApiResponse other = (ApiResponse) obj;
      if (Intrinsics.areEqual(this.statusCode, other.statusCode) && Intrinsics.areEqual(this.body, other.body)) {
         return true;
      }
      return false;
   }

   @Override
   public int hashCode() {
      // A null status adds 0, so a 200 status gives 200 * 31 plus the body hash.
      int result = 0;
      Integer num = this.statusCode;
      if (num != null) {
         result = num.hashCode();
      }
      return ((result * 31) + this.body.hashCode());
   }

   public String toString() {
      return "ApiResponse(statusCode=" + this.statusCode + ", body=" + this.body + ')';
   }
}
