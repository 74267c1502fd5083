/*
 * Pairs a byte range of a file (info) with the bytes that replace it (data), whose length may
 * differ.
 */
package app.cache.segment;

public class SegmentedEntry {
    public class SegmentInfo {
        public long start;
        public int length;
        public long end;
    }

    public class SegmentData extends SegmentInfo {
        public byte[] bytes;
    }

    public SegmentInfo info;
    public SegmentData data;

    public SegmentedEntry(long start, int length, byte[] bytes) {
        info = new SegmentInfo();
        info.start = start;
        info.length = length;
        info.end = start + length;

        // data.start is set in file coordinates here and is moved into stream coordinates by the
        // SegmentedInputStream constructor.
        data = new SegmentData();
        data.start = start;
        data.length = bytes.length;
        data.end = start + bytes.length;
        data.bytes = bytes;
    }
}
