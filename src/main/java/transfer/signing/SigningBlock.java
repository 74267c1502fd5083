/*
 * Serializes a list of id-value entries in the APK signing block layout, either into one buffer or
 * straight to a DataOutput. Both methods compute the same size field and then write it, each entry
 * as an 8-byte length, a 4-byte id and the value, the size field again, and two 8-byte magic
 * words, all little-endian.
 */
package transfer.signing;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SigningBlock {
   public final List<SigningEntry> entries = new ArrayList<SigningEntry>();

   /**
    * The size counts everything after the leading size field: 24 bytes for the trailing size and
    * magic, plus 12 plus the value length for each entry. One 4-byte entry gives 40, so the buffer
    * is 48 bytes. The buffer is returned unflipped, with its position at the end.
    */
   public ByteBuffer toByteBuffer() throws IOException {
      int size = 24;

      int next;
      for(int i = 0; i < this.entries.size(); size = next) {
         next = this.entries.get(i).toBytes().length;
         next += size;
         next += 12;
         ++i;
      }

      ByteBuffer buffer = ByteBuffer.allocate(size + 8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(size);

      for(int i = 0; i < this.entries.size(); ++i) {
         SigningEntry entry = this.entries.get(i);
         byte[] bytes = entry.toBytes();
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         // The length covers the 4-byte id plus the value.
         buffer.putLong(bytes.length + 4);
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         buffer.putInt(entry.id);
         buffer.put(bytes);
      }

      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(size);
      // signing block magic
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(2334950737559900225L);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(3617552046287187010L);
      return buffer;
   }

   /**
    * Returns the size field, which is 8 bytes less than the total written, so callers add the 8
    * themselves.
    */
   public long writeTo(DataOutput output) throws IOException {
      long size = 24L;

      int i;
      long next;
      for(i = 0; i < this.entries.size(); size = next) {
         next = this.entries.get(i).toBytes().length + 12;
         next += size;
         ++i;
      }

      ByteBuffer buffer = ByteBuffer.allocate(8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(size);
      ((Buffer) buffer).flip();
      output.write(buffer.array());

      for(i = 0; i < this.entries.size(); ++i) {
         SigningEntry entry = this.entries.get(i);
         byte[] bytes = entry.toBytes();
         buffer = ByteBuffer.allocate(8);
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         buffer.putLong(bytes.length + 4);
         ((Buffer) buffer).flip();
         output.write(buffer.array());
         buffer = ByteBuffer.allocate(4);
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         buffer.putInt(entry.id);
         ((Buffer) buffer).flip();
         output.write(buffer.array());
         output.write(bytes);
      }

      buffer = ByteBuffer.allocate(8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(size);
      ((Buffer) buffer).flip();
      output.write(buffer.array());
      // signing block magic
      buffer = ByteBuffer.allocate(8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(2334950737559900225L);
      ((Buffer) buffer).flip();
      output.write(buffer.array());
      buffer = ByteBuffer.allocate(8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(3617552046287187010L);
      ((Buffer) buffer).flip();
      output.write(buffer.array());
      return size;
   }
}
