/*
 * Holds one id-value pair of a signing block and yields the value's remaining bytes for
 * serialization.
 */
package transfer.signing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SigningEntry {
   public final int id;
   public final ByteBuffer value;

   public SigningEntry(int id, ByteBuffer value) {
      this.id = id;
      // Only little-endian buffers are accepted, and the buffer itself is stored, so later changes
      // to its position or limit change what toBytes returns.
      if (value.order() == ByteOrder.LITTLE_ENDIAN) {
         this.value = value;
      } else {
         throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
      }
   }

   public byte[] toBytes() {
      byte[] bytes = this.value.array();
      int arrayOffset = this.value.arrayOffset();
      return Arrays.copyOfRange(bytes, this.value.position() + arrayOffset, arrayOffset + this.value.limit());
   }
}
