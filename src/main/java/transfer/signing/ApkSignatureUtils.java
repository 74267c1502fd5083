/*
 * Reads and rewrites the id-value entries of an APK's signing block, the block that sits between
 * the ZIP entries and the central directory. Each method finds the block through AppUtils in a
 * fixed order (comment length, then central directory offset, then the block and its offset) and
 * parses its entries. buildSignatureSections computes the byte patches that add or replace one
 * entry without changing the file, and writeEntry applies the same change in place.
 * readSigningBlock and readString read entries back. Both writers reject a block that lacks the v2
 * entry and rebuild the block through SigningBlock.
 */
package transfer.signing;

import android.util.Pair;

import app.util2.AppUtils;
import app.cache.segment.SegmentedEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ApkSignatureUtils {
   /**
    * Returns two patches, the rebuilt block over the old block's span and the new 4-byte central
    * directory offset, or null when either offset is 0. The file is opened read-only and is never
    * modified.
    */
   public static SegmentedEntry[] buildSignatureSections(File file, int id, ByteBuffer value) throws IOException, SigningException {
      // A single-key map; putAll below replaces an existing entry with the same id in place or
      // appends the new id after the parsed ones.
      Map<Integer, ByteBuffer> extra = new HashMap<>();
      extra.put(id, value);
      SegmentedEntry[] sections = new SegmentedEntry[2];
      FileChannel channel = null;
      RandomAccessFile raf = null;
      boolean hasBlock;

      try {
         raf = new RandomAccessFile(file, "r");
         channel = raf.getChannel();
         long commentLength = AppUtils.getZipCommentLength(channel);
         long centralDirOffset = AppUtils.findCentralDirectoryOffset(channel, commentLength);
         Pair<ByteBuffer, Long> pair = AppUtils.findSigningBlock(channel, centralDirOffset);
         ByteBuffer signingBlock = pair.first;
         long signingBlockOffset = pair.second;
         // The cast relies on the parser returning a LinkedHashMap, whose iteration order is the
         // order in which the entries are written back.
         LinkedHashMap<Integer, ByteBuffer> idValues = (LinkedHashMap<Integer, ByteBuffer>)AppUtils.parseSigningBlockEntriesStrict(signingBlock);
         // id of the APK Signature Scheme v2 block
         if (idValues.get(1896449818) == null) {
            throw new IOException("No APK Signature Scheme v2 block in APK Signing Block");
         }

         if (!extra.isEmpty()) {
            idValues.putAll(extra);
         }

         SigningBlock block = new SigningBlock();
         for (Map.Entry<Integer, ByteBuffer> entry : idValues.entrySet()) {
            SigningEntry signingEntry = new SigningEntry(entry.getKey(), entry.getValue());
            block.entries.add(signingEntry);
         }

         hasBlock = signingBlockOffset != 0L && centralDirOffset != 0L;
         if (hasBlock) {
            ByteBuffer newBlock = block.toByteBuffer();
            long newBlockSize = newBlock.capacity();
            sections[0] = new SegmentedEntry(signingBlockOffset, signingBlock.capacity(), newBlock.array());
            // The central directory offset field sits 6 bytes before the comment, because the end
            // record closes with that 4-byte field followed by the 2-byte comment length.
            ByteBuffer offsetBuffer = ByteBuffer.allocate(4);
            offsetBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Reduces to signingBlockOffset plus the new buffer size, so the central directory
            // starts right after the rebuilt block; a block at 1000 whose new buffer is 300 bytes
            // gives 1300.
            offsetBuffer.putInt((int)(newBlockSize + centralDirOffset - (centralDirOffset - signingBlockOffset)));
            ((Buffer) offsetBuffer).flip();
            // central directory offset field of the end of central directory record
            sections[1] = new SegmentedEntry(channel.size() - commentLength - 6L, 4, offsetBuffer.array());
         }
      } catch (Throwable e) {
         // Closes whatever was opened and rethrows; the normal path closes after the try instead.
         if (channel != null) {
            channel.close();
         }

         if (raf != null) {
            raf.close();
         }

         throw e;
      }

      channel.close();
      raf.close();
      // Null also covers the case where parsing succeeded but hasBlock is false.
      return hasBlock ? sections : null;
   }

   /**
    * Returns the parsed id-value map, or null on an IOException or SigningException; failures to
    * close are ignored.
    */
   public static Map<Integer, ByteBuffer> readSigningBlock(File file) {
      Map<Integer, ByteBuffer> idValues = null;
      RandomAccessFile raf = null;
      FileChannel channel = null;

      try {
         raf = new RandomAccessFile(file, "r");
         channel = raf.getChannel();
         idValues = AppUtils.parseSigningBlockEntriesStrict(AppUtils.findSigningBlock(channel, AppUtils.findCentralDirectoryOffset(channel, AppUtils.getZipCommentLength(channel))).first);
      } catch (IOException | SigningException e) {
         // no readable signing block, null is returned
      } finally {
         if (channel != null) {
            try {
               channel.close();
            } catch (IOException ignored) {
            }
         }

         if (raf != null) {
            try {
               raf.close();
            } catch (IOException ignored) {
            }
         }
      }

      return idValues;
   }

   /**
    * Copies the bytes between position and limit without moving the position; the buffer must be
    * array-backed, because array() throws otherwise.
    */
   public static byte[] toByteArray(ByteBuffer buffer) {
      byte[] bytes = buffer.array();
      int arrayOffset = buffer.arrayOffset();
      return Arrays.copyOfRange(bytes, buffer.position() + arrayOffset, buffer.limit() + arrayOffset);
   }

   /**
    * Returns null when the block or the id is missing; otherwise returns the entry's remaining
    * bytes decoded as UTF-8.
    */
   public static String readString(File file, int id) {
      Map<Integer, ByteBuffer> idValues = readSigningBlock(file);
      ByteBuffer value;
      byte[] bytes;
      if (idValues != null && (value = idValues.get(id)) != null) {
         bytes = toByteArray(value);
      } else {
         bytes = null;
      }

      if (bytes == null) {
         return null;
      }

      try {
         return new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Saves everything from the central directory to the end of the file, writes the rebuilt block
    * at the old block's offset, appends the saved bytes, truncates the file and patches the
    * central directory offset. Nothing is written when either offset is 0.
    */
   public static void writeEntry(File file, int id, ByteBuffer value, boolean useTempFile) throws IOException, SigningException {
      Map<Integer, ByteBuffer> extra = new HashMap<>();
      extra.put(id, value);
      RandomAccessFile raf = null;
      FileChannel channel = null;

      try {
         raf = new RandomAccessFile(file, "rw");
         channel = raf.getChannel();
         long commentLength = AppUtils.getZipCommentLength(channel);
         long centralDirOffset = AppUtils.findCentralDirectoryOffset(channel, commentLength);
         Pair<ByteBuffer, Long> pair = AppUtils.findSigningBlock(channel, centralDirOffset);
         ByteBuffer signingBlock = pair.first;
         long signingBlockOffset = pair.second;
         LinkedHashMap<Integer, ByteBuffer> idValues = (LinkedHashMap<Integer, ByteBuffer>)AppUtils.parseSigningBlockEntriesStrict(signingBlock);
         // id of the APK Signature Scheme v2 block
         if (idValues.get(1896449818) == null) {
            throw new IOException("No APK Signature Scheme v2 block in APK Signing Block");
         }

         if (!extra.isEmpty()) {
            idValues.putAll(extra);
         }

         SigningBlock block = new SigningBlock();
         for (Map.Entry<Integer, ByteBuffer> entry : idValues.entrySet()) {
            SigningEntry signingEntry = new SigningEntry(entry.getKey(), entry.getValue());
            block.entries.add(signingEntry);
         }

         if (signingBlockOffset != 0L && centralDirOffset != 0L) {
            raf.seek(centralDirOffset);
            File tempFile;
            byte[] tail;
            // keep everything from the central directory on aside while the block is rewritten
            if (useTempFile) {
               tempFile = new File(file.getParent(), UUID.randomUUID().toString());
               FileOutputStream out = null;
               try {
                  out = new FileOutputStream(tempFile);
                  byte[] buf = new byte[1024];

                  while(true) {
                     int read = raf.read(buf);
                     if (read <= 0) {
                        break;
                     }

                     out.write(buf, 0, read);
                  }
               } finally {
                  if (out != null) {
                     out.close();
                  }
               }

               tail = null;
            } else {
               tail = new byte[(int)(channel.size() - centralDirOffset)];
               raf.read(tail);
               tempFile = null;
            }

            // Moving the channel position also moves the RandomAccessFile pointer, so writeTo and
            // the writes after it start at the old block's offset.
            channel.position(signingBlockOffset);
            long written = block.writeTo(raf);
            if (useTempFile) {
               FileInputStream in = null;
               try {
                  in = new FileInputStream(tempFile);
                  byte[] buf = new byte[1024];

                  while(true) {
                     int read = in.read(buf);
                     if (read <= 0) {
                        break;
                     }

                     raf.write(buf, 0, read);
                  }
               } finally {
                  if (in != null) {
                     in.close();
                  }

                  // Deleted in finally, so the temp file is removed even when copying back fails.
                  tempFile.delete();
               }
            } else {
               raf.write(tail);
            }

            // Drops leftover bytes when the new block is shorter than the old one; a longer block
            // has already pushed the file past its old end.
            raf.setLength(raf.getFilePointer());
            // central directory offset field of the end of central directory record
            raf.seek(channel.size() - commentLength - 6L);
            // channel.size() is now the new length, and the comment length has not changed, so the
            // field is again found 6 bytes before the comment.
            ByteBuffer offsetBuffer = ByteBuffer.allocate(4);
            offsetBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // written is the size field, which excludes its own 8 bytes, hence the plus 8; the sum
            // reduces to signingBlockOffset + written + 8, so a block at 1000 with size 292 puts
            // the central directory at 1300.
            offsetBuffer.putInt((int)(written + centralDirOffset + 8L - (centralDirOffset - signingBlockOffset)));
            ((Buffer) offsetBuffer).flip();
            raf.write(offsetBuffer.array());
         }
      } catch (Throwable e) {
         if (channel != null) {
            channel.close();
         }

         if (raf != null) {
            raf.close();
         }

         throw e;
      }

      channel.close();
      raf.close();
   }
}
