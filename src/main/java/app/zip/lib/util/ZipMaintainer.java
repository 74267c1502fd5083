/*
 * Extends zip4j's ArchiveMaintainer with three helpers. One removes an entry and returns the
 * archive's path, one opens the archive as a RandomAccessFile in the given mode, and one streams a
 * byte range to an output while reporting progress and stopping on cancel. All three find the
 * archive through ZipModel.getZipFile.
 */
package app.zip.lib.util;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.ArchiveMaintainer;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
/**
 * zip4j's ArchiveMaintainer with what the customised library opened up for ZipEditor: the archive's
 * file handle and the copy of a byte range, which zip4j keeps private.
 */
public class ZipMaintainer extends ArchiveMaintainer {

    /**
     * Removes the entry from the archive, as zip4j's removal does, and returns the archive's path.
     */
    public String updateEntry(ZipModel model, FileHeader header, ProgressMonitor monitor) throws ZipException {
        initRemoveZipFile(model, header, monitor);
        return model.getZipFile();
    }

    public RandomAccessFile openFileHandle(ZipModel model, String mode) throws FileNotFoundException {
        // The caller owns the returned handle and must close it.
        return new RandomAccessFile(model.getZipFile(), mode);
    }

    /**
     * Copies the bytes from start up to, not including, end; a cancelled monitor stops the copy.
     */
    public void copyRange(RandomAccessFile input, OutputStream output, long start, long end, ProgressMonitor monitor) throws IOException {
        byte[] buffer = new byte[8192];
        input.seek(start);
        // Reads go in chunks of at most 8192 bytes: with start 100 and end 20000, the loop reads
        // 8192, 8192 and then 3516 bytes. If end is not above start, nothing is copied. A cancel
        // stops the loop between chunks and leaves a partial copy in output.
        for (long left = end - start; left > 0 && !monitor.isCancelAllTasks(); ) {
            int n = input.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                // Reaching end of file before end gives -1; without this throw, left would grow
                // and the loop would never end.
                throw new EOFException();
            }
            output.write(buffer, 0, n);
            left -= n;
            // Progress counts only the bytes actually written in this chunk.
            monitor.updateWorkCompleted(n);
        }
    }
}
