/*
 * Keeps the resume state of a segmented download in a 512-byte buffer mirrored to a small file.
 * The buffer holds a 32-byte header (CRC32 at 0, flags at 4, slot count at 6, file length at 16,
 * downloaded-size field at 24) followed by 16-byte slots, each holding a segment's current start
 * and end offset. The constructor opens or recreates the file, and loadConfig restores the header
 * if its checksum matches, otherwise it starts empty. Callers set the file length and segmented
 * flag, take ranges from nextSegment, report progress with updateSegment and persist with save,
 * while pendingSegments stops a slot being handed out twice.
 */
package cn.uc.library.easydownload.b;

import cn.uc.android.library.easylog.Logger;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

public class SegmentConfig {
    /**
     * 512 bytes fit the 32-byte header plus 30 slots of 16 bytes (32 + 30*16 = 512), which is why
     * segCount is capped at 30.
     */
    private static int BUFFER_LEN = 512;
    /**
     * Most slots this instance may allocate; loadConfig raises it to the count stored on disk so
     * that recorded slots stay valid.
     */
    private short segCount;
    /**
     * Slot indexes currently handed out and not yet released; kept only in memory, so the set
     * starts empty after every load.
     */
    private final Set<Integer> pendingSegments = new HashSet<Integer>();
    private File file;
    private RandomAccessFile configFile;
    private ByteBuffer buffer;
    private long fileLength;
    private long savedDownloadedSize;


    public SegmentConfig(String path, int allowedMaxSegment, boolean discardExisting) {
        if (allowedMaxSegment <= 0)
            throw new IllegalArgumentException("allowedMaxSegment must be greater than 0: "
                    + allowedMaxSegment);
        if (allowedMaxSegment < 30) {
            segCount = (short) allowedMaxSegment;
        } else {
            segCount = 30;
        }
        file = new File(path);
        openFile(discardExisting);
        loadConfig();
    }

    private void openFile(boolean discardExisting) {
        try {
            if (file.exists()) {
                if (!file.isFile())
                    throw new IllegalArgumentException("Not a file: "
                            + file.getAbsolutePath());
                // When discardExisting is true, any existing config file is deleted, so the
                // download starts over.
                if (discardExisting) {
                    file.delete();
                }
            } else {
                File parent = file.getParentFile();
                if (!parent.exists())
                    parent.mkdirs();
            }
            configFile = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Cannot access file: " + file.getAbsolutePath(), e);
        }
    }

    private void loadConfig() {
        buffer = ByteBuffer.allocate(BUFFER_LEN);
        int bytes = 0;
        try {
            bytes = (int) configFile.length();
            // a corrupted config file, we truncate it
            if (bytes > buffer.capacity()) {
                bytes = 0;
                configFile.setLength(0);
                Logger.warn("incorrect config file length, truncated to 0");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (bytes > 0) {
                configFile.read(buffer.array(), 0, bytes);
                buffer.limit(bytes);
                // The stored CRC covers bytes 4 up to the file's length, so it is compared with a
                // checksum computed over that same range.
                int checksum = buffer.getInt(0);
                if (computeChecksum() != checksum) {
                    Logger.warn("checksum not matched, config file will be reset");
                    // clear() keeps the bytes read, so the header is zeroed as well
                    Arrays.fill(buffer.array(), (byte) 0);
                    buffer.clear();
                    configFile.setLength(0);
                    bytes = 0;
                } else {   //从配置文件头部开始现场恢复
                    fileLength = buffer.getLong(16);
                    // Takes the larger count so slots already on disk still pass the index check
                    // in saveSegment; for example, 10 stored slots with a new maximum of 4 keeps
                    // segCount at 10.
                    segCount = (short) Math.max(readSegmentCount(), segCount);
                    savedDownloadedSize = computeDownloadedSize();
                }
            }
            // An empty or rejected file leaves only the zeroed header in view, so later checksums
            // and saves cover 32 bytes.
            if (0 == bytes)
                buffer.limit(32);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.info("config initialized, segCount=%d", segCount);
    }

    public synchronized void reset(int segmentCount) {
        if (configFile == null) {
            throw new IllegalStateException("mRamConfigFile is null");
        }
        try {
            configFile.setLength(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (segmentCount > 0) {
            segCount = (short) segmentCount;
        }
        // fileLength is zeroed here because loadConfig assigns it only when it reads a valid file,
        // which the truncated file no longer is.
        fileLength = 0;
        savedDownloadedSize = 0;
        pendingSegments.clear();
        loadConfig();
        Logger.info("segCount=%d, reset config [%s], ", segCount, file);
    }

    public synchronized void save() {
        try {
            if (file == null) {
                return;
            }
            if (configFile == null) {
                throw new IllegalStateException("config file already closed");
            }
            // update checksum always
            buffer.putInt(0, computeChecksum());
            // Truncating also moves the RandomAccessFile pointer back to 0, so the write below
            // replaces the record from the start instead of appending to it.
            configFile.setLength(0);
            configFile.write(buffer.array(), 0, buffer.limit());
            savedDownloadedSize = computeDownloadedSize();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void delete() {
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    private int computeChecksum() {
        CRC32 crc32 = new CRC32();
        crc32.update(buffer.array(), 4, buffer.limit() - 4);
        return (int) crc32.getValue();
    }


    private synchronized short readSegmentCount() {
        return readShort(6, true);
    }

    private synchronized boolean isFlagSet(int flag) {
        return 0 < (flag & readShort(4, true));
    }

    private synchronized void writeFlags(short flags) {
        buffer.putShort(4, flags);
    }

    private synchronized void writeDownloadedSize(long value) {
        buffer.putLong(24, value);
    }

    private synchronized void writeSegmentCount(short value) {
        buffer.putShort(6, value);
    }

    private SegmentInfo allocateSegment(int index, int segmentCount, int segmentSize, long fileLength, long startOffset) {
        // The range is clipped at the file end; for example, start 900, size 300 and length 1000
        // give [900, 1000), and 1000 becomes the new downloaded-size value.
        long endOffset = Math.min((segmentSize + startOffset), fileLength);
        SegmentInfo newSegment = new SegmentInfo(index, startOffset, endOffset);
        writeDownloadedSize(newSegment.endOffset);
        // Only a slot appended at the end raises the stored count; reusing a finished slot leaves
        // the count unchanged.
        if (index == segmentCount) {
            writeSegmentCount((short) (index + 1));
        }
        pendingSegments.add(newSegment.index);
        // The slot must already be pending, because saveSegment throws otherwise; save then writes
        // the new range to disk at once.
        saveSegment(newSegment, true);
        save();
        return newSegment;
    }

    /**
     * With isNeedSeek false the position argument is ignored and the read continues from the
     * buffer's current position; -1 means the range lay outside the limit.
     */
    private synchronized long readLong(int position, boolean isNeedSeek) {
        if (isNeedSeek) {
            if (!seekForRead(position, 8)) {
                return -1;
            }
        }
        return buffer.getLong();
    }

    private synchronized short readShort(int position, boolean isNeedSeek) {
        if (isNeedSeek) {
            if (!seekForRead(position, 2)) {
                return -1;
            }
        }
        return buffer.getShort();
    }

    private synchronized boolean seekForWrite(int position, int bytesToWrite) {
        int remaining = position + bytesToWrite;
        // Writes may extend past the current limit up to the 512-byte capacity; for example, slot
        // 29 ends at byte 512 and passes, while slot 30 would end at 528 and fails.
        if (remaining > buffer.capacity()) {
            Logger.warn("seekForWrite failed, offset=%d, bytesToWrite=%d, capacity=%d",
                    position, bytesToWrite, buffer.capacity());
            return false;
        }
        if (remaining > buffer.limit()) {
            buffer.limit(remaining);
        }
        buffer.position(position);
        return true;
    }

    private synchronized boolean seekForRead(int position, int bytes) {
        if (position >= buffer.limit()) {
            Logger.warn("seekForRead failed, offset=%d, limit=%d", position, buffer.limit());
            return false;
        }
        buffer.position(position);
        if (buffer.remaining() < bytes) {
            Logger.warn("remaining bytes too short: %d", buffer.remaining());
            return false;
        }
        return true;
    }

    private synchronized void saveSegment(SegmentInfo segment, boolean updateEndOffset) {
        if (segment == null || segment.index < 0 || segment.index >= segCount) {
            Logger.warn("invalid segment: %s", segment);
            return;
        }
        if (!pendingSegments.contains(segment.index)) {
            throw new IllegalStateException("segment not in pending state: "
                    + segment + ", " + Arrays.toString(pendingSegments.toArray()));
        }
        // Without segmentation the only progress kept is the segment's start, stored in the
        // downloaded-size field at offset 24.
        if (!isSegmented()) {
            buffer.putLong(24, segment.startOffset);
            return;
        }
        if (!seekForWrite(32 + segment.index * 16, 16)) {
            Logger.warn("failed to update SegmentInfo: %s", segment);
            return;
        }
        // A start past the end is clamped, which also changes the caller's SegmentInfo.
        if (segment.startOffset > segment.endOffset) {
            Logger.warn("startOffset is greater than endOffset: %d, %d", segment.startOffset, segment.endOffset);
            segment.startOffset = segment.endOffset;
        }
        buffer.putLong(segment.startOffset);
        // Progress updates write only the start; the end is written once, when the slot is
        // allocated.
        if (updateEndOffset) {
            buffer.putLong(segment.endOffset);
        }
    }

    public synchronized long readDownloadedSize() {
        return readLong(24, true);
    }//下载长度

    public synchronized long getFileLength() {
        return fileLength;
    }

    public synchronized boolean isSegmented() {
        return getFileLength() > 0 && isFlagSet(0x01);
    }

    public synchronized long getSavedDownloadedSize() {
        return savedDownloadedSize;
    }


    public long computeDownloadedSize() {
        synchronized (this) {
            // In segmented mode the result is the stored downloaded size minus the bytes still
            // left in every slot; for example, 1000 with slots [200, 500) and [700, 1000) leaves
            // 300 + 300, giving 400.
            long downloadedSize = readDownloadedSize();
            if (!isSegmented()) {
                return downloadedSize;
            }
            short segmentCount = readSegmentCount();
            //各段尚未下载的字节总数
            long pendingSize = 0;
            for (int i = 0; i < segmentCount; i++) {
                //段记录在配置中的位置
                long position = 32 + i * 16;
                // Seeking to the slot's start leaves the position on its end offset, which the
                // relative readLong(0, false) below then reads.
                long startOffset = readLong((int) position, true);
                //段结束位置减去当前开始位置
                pendingSize += (readLong(0, false) - startOffset);
            }
            return downloadedSize - pendingSize;
        }
    }

    public synchronized void setFileLength(long fileLength) {
        // Only an unset (0) or unknown (-1) length may be replaced.
        if (this.fileLength > 0) {
            throw new IllegalStateException("fileLength already set: " + this.fileLength);
        }
        if (fileLength < 0) {
            // Any negative length is stored as -1, and since isSegmented needs a positive length,
            // such a download is never split.
            this.fileLength = -1;
        } else {
            this.fileLength = fileLength;
        }
        buffer.putLong(16, this.fileLength);
    }

    public synchronized void setSegmented(boolean segmented) {
        short flags = readShort(4, true);
        if (segmented) {
            flags = (short) (flags | 0x01);
        } else {
            flags = (short) (flags & ~0x01);
        }
        writeFlags(flags);
    }


    public synchronized SegmentInfo nextSegment(int segmentSize) {
        if (segmentSize <= 0) {
            throw new IllegalArgumentException("segment must be greater than 0");
        }
        long fileLength = getFileLength();
        if (fileLength == 0) {
            throw new IllegalStateException("must call setFileLength() first, make sure fileLength is not 0");
        }
        short segmentCount = readSegmentCount();
        if (pendingSegments.size() == segmentCount && segmentCount >= segCount) {
            return null;
        }
        // not even segmented, return original file
        if (!isSegmented()) {
            // already allocated if pendingSegments is not empty
            if (!pendingSegments.isEmpty()) {
                return null;
            }
            if (isComplete()) {
                return null;
            }
            SegmentInfo result = new SegmentInfo(0, 0, getFileLength());
            pendingSegments.add(result.index);
            return result;
        } else {
            // New slots are appended while free slots remain and bytes are unallocated, and only
            // after that are existing slots revisited; for example, with segCount 3, length 1000
            // and size 300, three calls give [0,300), [300,600) and [600,900).
            SegmentInfo result;
            //获取下载长度
            long downloadedSize = readDownloadedSize();
            //已分配段数小于允许的段数时分配新段
            if (segmentCount < segCount && downloadedSize < fileLength) {
                result = allocateSegment(segmentCount, segmentCount, segmentSize, fileLength, downloadedSize);
                return result;
            }

            for (int index = 0; index < segmentCount; index++) {
                //如果存在都跳过
                if (pendingSegments.contains(index)) {
                    continue;
                }
                // skip 32 bytes of header
                buffer.position(32 + index * 16);
                long startOffset = buffer.getLong();
                long endOffset = buffer.getLong();
                // An unfinished slot resumes from its stored start, while a finished one is reused
                // for the next unallocated range; for example, slot 0 done at 300 with 900
                // allocated becomes [900, 1000).
                if (startOffset < endOffset) {
                    result = new SegmentInfo(index, startOffset, endOffset);
                    pendingSegments.add(index);
                    return result;
                } else if (downloadedSize < fileLength) {
                    result = allocateSegment(index, segmentCount, segmentSize, fileLength, downloadedSize);
                    return result;
                }
            }
        }
        return null;
    }

    public synchronized void releaseSegment(SegmentInfo segment) {
        // Only frees the index for nextSegment; nothing is written to the buffer or the file.
        pendingSegments.remove(segment.index);
    }

    public synchronized void updateSegment(SegmentInfo segment) {
        // Stores the new start in the buffer only, and it reaches the file on the next save.
        saveSegment(segment, false);
    }

    public synchronized boolean hasFileLength() {
        return getFileLength() != 0;
    }

    public synchronized boolean isComplete() {
        return hasFileLength() && computeDownloadedSize() == getFileLength();
    }

    public synchronized void close() {
        if (file == null || configFile == null) {
            return;
        }
        save();
        pendingSegments.clear();
        buffer.clear();
        fileLength = 0;
        try {
            configFile.close();
            configFile = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A byte range [startOffset, endOffset) in slot index; only startOffset can change, and
     * saveSegment may clamp it to endOffset.
     */
    public static class SegmentInfo {
        public final int index;
        public final long endOffset;
        public long startOffset;

        public SegmentInfo(int index, long startOffset, long endOffset) {
            this.index = index;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        @Override
        public String toString() {
            return "SegmentInfo{" +
                    "index=" + index +
                    ", startOffset=" + startOffset +
                    ", endOffset=" + endOffset +
                    '}';
        }
    }
}
