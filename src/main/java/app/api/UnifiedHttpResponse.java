/*
 * Carries the status code, the unread okhttp body and the Content-Type header of one reply from
 * the client's execute step to its parsing step, which reads the body as text only for 2xx replies
 * whose content type is not audio or image. Equality and hashing cover all three fields.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.ResponseBody;

public final class UnifiedHttpResponse {

   /**
    * The body is a stream tied to the open response, so it must be read before execute's try block
    * closes that response.
    */
   private ResponseBody body;
   private String contentType;
   private int statusCode;

   public UnifiedHttpResponse(int statusCode, ResponseBody body, String contentType) {
      Intrinsics.checkNotNullParameter(body, "body");
      Intrinsics.checkNotNullParameter(contentType, "contentType");
      this.statusCode = statusCode;
      this.body = body;
      this.contentType = contentType;
   }

   public final ResponseBody getBody() {
      return this.body;
   }

   public final String getContentType() {
      return this.contentType;
   }

   public final int getStatusCode() {
      return this.statusCode;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof UnifiedHttpResponse)) {
         return false;
      }
      UnifiedHttpResponse unifiedHttpResponse = (UnifiedHttpResponse) obj;
      if (this.statusCode != unifiedHttpResponse.statusCode) {
         return false;
      }
      if (!Intrinsics.areEqual(this.body, unifiedHttpResponse.body)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.contentType, unifiedHttpResponse.contentType)) {
         return false;
      }
      return true;
   }

   public int hashCode() {
      return (((this.statusCode * 31) + this.body.hashCode()) * 31) + this.contentType.hashCode();
   }

   public String toString() {
      return "UnifiedHttpResponse(statusCode=" + this.statusCode + ", body=" + this.body + ", contentType=" + this.contentType + ')';
   }
}
