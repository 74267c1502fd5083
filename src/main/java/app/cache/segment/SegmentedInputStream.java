/*
 * Reads a file as if each segment's file range were replaced by that segment's bytes, so the
 * stream length can differ from the file's. The constructor shifts each segment's data range into
 * stream coordinates. After that, position tracks the stream, fileOffset tracks the underlying
 * file, and currentSegment is the last segment whose start has been reached, or -1 before the
 * first. Reads alternate between file bytes and segment bytes, and entering a segment skips the
 * file forward past the range it replaces.
 */
package app.cache.segment;

import app.channel.AbstractFileInputStream;
import app.util2.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SegmentedInputStream extends AbstractFileInputStream {
    public SegmentedEntry[] segments = new SegmentedEntry[0];
    public InputStream file;
    public long totalLength;
    public long fileLength;
    public long position = 0;
    public long fileOffset = 0;
    public int currentSegment = -1;

    public SegmentedInputStream(String path, SegmentedEntry[] segments) throws FileNotFoundException {
        File localFile = new File(path);
        file = AppUtils.openFileStream(localFile);

        this.segments = segments;
        this.fileLength = localFile.length();
        this.totalLength = fileLength;

        if (this.segments.length == 0) {
            return;
        }

        // Segments must be ordered by start and must not overlap. Each later data.start is its
        // file start plus the net growth of all earlier segments. For example, if segment 0
        // replaces 4 bytes at 10 with 6 bytes (shift 2), a segment at file offset 20 starts at
        // stream offset 22, and totalLength grows by the final shift.
        long shift = this.segments[0].data.length - this.segments[0].info.length;

        for (int i = 1; i < this.segments.length; i++) {
            this.segments[i].data.start = this.segments[i].info.start + shift;
            this.segments[i].data.end = this.segments[i].data.start + this.segments[i].data.length;
            shift += this.segments[i].data.length - this.segments[i].info.length;
        }

        this.totalLength = fileLength + shift;
    }

    public final void seekTo(long fileSeek) throws IOException {
        // Only ever moves forward, since the file stream is skipped and never rewound. A target
        // past the end of the file just records fileOffset without skipping.
        if (fileSeek <= fileOffset) {
            return;
        }

        if (fileSeek < fileLength) {
            file.skip(fileSeek - fileOffset);
        }

        fileOffset = fileSeek;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(totalLength - position, Integer.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public int read() throws IOException {
        if (position >= totalLength) {
            return -1;
        }

        int value = 0;

        if (currentSegment < 0) {
            value = file.read();
            fileOffset += 1;
        } else {
            SegmentedEntry segment = segments[currentSegment];

            if (position >= segment.data.end) {
                value = file.read();
                fileOffset += 1;
            } else {
                value = segment.data.bytes[(int) (position - segment.data.start)] & 0xFF;
            }
        }

        position += 1;

        // After each byte, reaching the next segment's stream start enters that segment and skips
        // the file past the range it replaces.
        if (currentSegment < segments.length - 1 && position == segments[currentSegment + 1].data.start) {
            currentSegment += 1;

            seekTo(segments[currentSegment].info.end);
        }

        return value;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Before the first segment, stream and file offsets coincide, so fileSeek starts equal to
        // position. Otherwise the last segment starting at or before position decides it: inside
        // that segment's data the file resumes at info.end, and past it at info.end plus the
        // distance beyond data.end.
        position += byteCount;

        long fileSeek = position;

        for (int i = segments.length; --i >= 0;) {
            if (position >= segments[i].data.start) {
                if (position < segments[i].data.end) {
                    currentSegment = i;
                    fileSeek = segments[i].info.end;
                }else{
                    currentSegment = i;
                    fileSeek = segments[i].info.end + (position - segments[i].data.end);
                }

                break;
            }
        }

        seekTo(fileSeek);

        return byteCount;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (position >= totalLength) {
            return -1;
        }

        int readBytes = 0;

        if (currentSegment < 0) /* Outside all segments */ {
            // Before the first segment, the read is capped at that segment's stream start, or at
            // totalLength when there are no segments.
            long maxRead = (segments.length == 0 ? totalLength : segments[0].data.start) - position;
            int size;

            if (byteCount > maxRead) {
                size = (int) maxRead;
            } else {
                size = byteCount;
            }

            readBytes = file.read(buffer, byteOffset, size);

            if (readBytes > 0) {
                fileOffset += readBytes;
                position += readBytes;

                // Only a read that lands exactly on the boundary enters segment 0. A short read
                // leaves currentSegment at -1, and the next call continues from the file.
                if (maxRead == readBytes && segments.length > 0) {
                    currentSegment = 0;
                    seekTo(segments[currentSegment].info.end);
                }
            }

            return readBytes;
        } else if (position >= segments[currentSegment].data.end) /* After segment */ {
            // Between segments, file bytes run until the next segment's stream start, or to
            // totalLength after the last segment.
            long segmentEnd;

            if (currentSegment < segments.length - 1) {
                segmentEnd = segments[currentSegment + 1].data.start;
            } else {
                segmentEnd = totalLength;
            }

            long maxRead = segmentEnd - position;
            int size;

            if (byteCount > maxRead) {
                size = (int) maxRead;
            } else {
                size = byteCount;
            }

            readBytes = file.read(buffer, byteOffset, size);

            if (readBytes > 0) {
                fileOffset += readBytes;
                position += readBytes;

                if (maxRead == readBytes && currentSegment < segments.length - 1) {
                    currentSegment += 1;
                    seekTo(segments[currentSegment].info.end);
                }
            }

            return readBytes;
        }else{
            // Inside a segment, bytes are copied from its data alone and currentSegment stays put.
            // Once position reaches data.end, the next call takes the file branch.
            long maxRead = segments[currentSegment].data.end - position;
            long size;

            if (byteCount > maxRead) {
                size = (int) maxRead;
            } else {
                size = byteCount;
            }

            System.arraycopy(segments[currentSegment].data.bytes, (int) (position - segments[currentSegment].data.start), buffer, byteOffset, (int) size);

            position += size;

            return (int) size;
        }
    }
}
