/*
 * Renames one entry of an APK archive by streaming a new copy instead of editing the file in
 * place. Bytes before the entry's local header are copied unchanged, the local header is written
 * again with the new name, the rest up to the central directory is copied, and the central
 * directory is then written from the in-memory model with shifted offsets. loadModel parses the
 * headers once and caches them in model, and updateFile, renameEntry and renameMatchingEntry each
 * load it on first use. renameMatchingEntry finds a META-INF entry by regular expression and
 * passes it to renameEntry, which repoints the model at the new copy, so a second rename reads
 * from that copy rather than the original.
 */
package app.zip.edit;

import android.os.Environment;
import android.util.Log;

import net.lingala.zip4j.core.HeaderReader;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.SplitOutputStream;
import net.lingala.zip4j.model.CentralDirectory;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.Zip64EndCentralDirRecord;
import net.lingala.zip4j.model.Zip64ExtendedInfo;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.InternalZipConstants;
import app.zip.lib.util.ZipMaintainer;
import net.lingala.zip4j.util.Zip4jUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds one archive path and its lazily read model. A rename is written to a new file, and the
 * model is changed in place and points at that file, so later calls see and read the new names
 * and offsets.
 */
public class ZipEditor {
    /**
     * Path the headers are first parsed from; renameEntry leaves it unchanged and repoints the
     * model's own zip file path instead.
     */
    public String zipPath;
    /**
     * Shared with ZipMaintainer for every operation and reset after each rename or update.
     */
    public ProgressMonitor progressMonitor;
    /**
     * Null until loadModel runs; once set, loadModel keeps it and never parses again, so in-memory
     * renames and offset changes persist.
     */
    public ZipModel model;
    public int mode;

    public ZipEditor(String path) throws ZipException {
        File file = new File(path);
        this.zipPath = file.getPath();
        // MODE_UNZIP is the only mode loadModel accepts; any other makes it throw.
        this.mode = InternalZipConstants.MODE_UNZIP;
        this.progressMonitor = new ProgressMonitor();
    }

    /**
     * Validates in order (file exists, path non-empty, readable, mode is MODE_UNZIP), turning each
     * failure into a ZipException, then opens the archive read-only and parses headers only if no
     * model is cached yet.
     */
    public final void loadModel() throws ZipException {
        if (!Zip4jUtil.checkFileExists(this.zipPath)) {
            throw new ZipException("zip file does not exist");
        }
        String path = this.zipPath;
        if (Zip4jUtil.isStringNotNullAndNotEmpty(path)) {
            if (Zip4jUtil.checkFileExists(path)) {
                boolean canRead;
                try {
                    // canRead can throw a SecurityException; any exception here is reported as an
                    // unreadable zip file.
                    canRead = new File(path).canRead();
                } catch (Exception ignored) {
                    throw new ZipException("cannot read zip file");
                }
                if (canRead) {
                    int currentMode = this.mode;
                    if (currentMode == InternalZipConstants.MODE_UNZIP) {
                        RandomAccessFile randomAccessFile = null;
                        try {
                            try {
                                randomAccessFile = new RandomAccessFile(new File(this.zipPath), "r");
                                // Skipping the parse when a model exists keeps edits made by
                                // renameEntry from being overwritten by a fresh read of the
                                // original file.
                                if (this.model == null) {
                                    HeaderReader reader = new HeaderReader(randomAccessFile);
                                    ZipModel loadedModel = reader.readAllHeaders(null);
                                    this.model = loadedModel;
                                    if (loadedModel != null) {
                                        // Recording the path in the model lets
                                        // ZipMaintainer.openFileHandle open this same file later.
                                        loadedModel.setZipFile(this.zipPath);
                                    }
                                }
                                if (randomAccessFile != null) {
                                    try {
                                        randomAccessFile.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                throw new ZipException(e);
                            }
                        } catch (Throwable t) {
                            // Closes the handle on any failure before rethrowing, so no file
                            // descriptor leaks from a bad parse.
                            if (randomAccessFile != null) {
                                try {
                                    randomAccessFile.close();
                                } catch (IOException ignored) {
                                }
                            }
                            throw t;
                        }
                    } else {
                        throw new ZipException("Invalid mode");
                    }
                } else {
                    throw new ZipException("no read access for the input zip file");
                }
            } else {
                throw new ZipException("file does not exist: " + path);
            }
        } else {
            throw new ZipException("path is null");
        }
    }

    /**
     * Loads the model lazily, and split archives are rejected before anything is written. The
     * progress monitor is reset only when updateEntry returns normally.
     */
    public String updateFile(FileHeader fileHeader) throws ZipException {
        if (this.model == null) {
            this.loadModel();
        }
        ZipModel zipModel = this.model;
        if (zipModel.isSplitArchive()) {
            throw new ZipException("Zip file format does not allow updating split/spanned files");
        }
        ZipMaintainer maintainer = new ZipMaintainer();
        // Progress tracking is set up from this entry in the same way as for removing it.
        maintainer.initProgressMonitorForRemoveOp(zipModel, fileHeader, this.progressMonitor);
        ProgressMonitor progressMonitor = this.progressMonitor;
        // The work and the choice of output path are left to ZipMaintainer.updateEntry; its
        // returned path is passed straight to the caller.
        String newPath = maintainer.updateEntry(zipModel, fileHeader, progressMonitor);
        progressMonitor.reset();
        return newPath;
    }

    /**
     * Writes a renamed copy of the archive instead of changing it in place, and returns the copy's
     * path. aliasIndex is only logged: zip4j's headers hold no alias index.
     */
    public String renameEntry(FileHeader fileHeader, String newName, int aliasIndex) throws ZipException {
        // Checked before loading so a null header fails without touching the file.
        if (fileHeader == null) {
            throw new ZipException("file header is null, cannot remove file");
        }
        if (this.model == null) {
            this.loadModel();
        }
        if (!this.model.isSplitArchive()) {
            ZipMaintainer maintainer = new ZipMaintainer();
            maintainer.initProgressMonitorForRemoveOp(this.model, fileHeader, this.progressMonitor);
            // Debug trace of old name, new name, CRC and aliasIndex.
            Log.w("Alex", "rename:" + fileHeader.getFileName() + "," + newName + "," + fileHeader.getCrc32() + "," + aliasIndex);
            ZipModel zipModel = this.model;
            ProgressMonitor progressMonitor = this.progressMonitor;
            if (zipModel != null) {
                String newPath = null;
                RandomAccessFile input = null;
                SplitOutputStream output = null;
                try {
                    try {
                        // A negative index means the header object is not in this model's central
                        // directory list, for example one taken from another model.
                        int index = Zip4jUtil.getIndexOfFileHeader(zipModel, fileHeader);
                        if (index < 0) {
                            throw new ZipException("file header not found in zip model, cannot remove file");
                        }
                        if (zipModel.isSplitArchive()) {
                            throw new ZipException("This is a split archive. Zip file format does not allow updating split/spanned files");
                        }
                        // Only the last three digits of this timestamp are used, as a name suffix.
                        long currentTimeMillis = System.currentTimeMillis();
                        String zipFilePath = zipModel.getZipFile();
                        // The extension test ignores case, so "Base.APK" is accepted.
                        if (!zipFilePath.toLowerCase().endsWith(".apk")) {
                            throw new ZipException("input parameters is not a apk, cannot remove file from archive");
                        }
                        File file = new File(zipModel.getZipFile());
                        zipFilePath.substring(0, zipFilePath.toLowerCase().lastIndexOf(".apk"));
                        // For "/sdcard/Foo.APK" this yields "Foo", the name part before the last
                        // ".apk".
                        String baseName = file.getName().substring(0, file.getName().toLowerCase().lastIndexOf(".apk"));
                        String separator = File.separator;
                        new File(Environment.getExternalStorageDirectory() + separator + "sharebox" + separator + "app" + separator).mkdirs();
                        String pathPrefix = Environment.getExternalStorageDirectory() + separator + "sharebox" + separator + "app" + separator + baseName;
                        // With a clock value ending in 123 the copy is ".../Foo123.apk"; the
                        // suffix runs 0 to 999 without padding, so one ending in 007 gives
                        // "Foo7.apk".
                        newPath = pathPrefix + currentTimeMillis % 1000L + ".apk";
                        // Pick an output name that does not exist yet.
                        for (File candidate = new File(newPath); candidate.exists(); candidate = new File(newPath)) {
                            newPath = pathPrefix + System.currentTimeMillis() % 1000L + ".apk";
                        }
                        try {
                            output = new SplitOutputStream(new File(newPath));
                        } catch (FileNotFoundException e) {
                            throw new ZipException(e);
                        }
                        // Opens the file the model currently points at, which after an earlier
                        // rename is that earlier copy.
                        input = maintainer.openFileHandle(zipModel, "r");
                        // The local header is read from disk because its extra field can differ
                        // from the central one, and its data offset gives the old header length.
                        LocalFileHeader localFileHeader = new HeaderReader(input).readLocalFileHeader(fileHeader);
                        long startOffset = fileHeader.getOffsetLocalHeader();
                        Zip64ExtendedInfo zip64ExtraField = fileHeader.getZip64ExtendedInfo();
                        if (zip64ExtraField != null) {
                            // A Zip64 offset, when present and not -1, overrides the 32-bit field,
                            // which then only holds a marker value.
                            long zip64Offset = zip64ExtraField.getOffsetLocalHeader();
                            if (zip64Offset != -1L) {
                                startOffset = zip64Offset;
                            }
                        }
                        // The classic end record is used unless the archive is Zip64 and has a
                        // Zip64 end record.
                        long centralDirOffset = zipModel.getEndCentralDirRecord().getOffsetOfStartOfCentralDir();
                        if (zipModel.isZip64Format()) {
                            Zip64EndCentralDirRecord zip64EndRecord = zipModel.getZip64EndCentralDirRecord();
                            if (zip64EndRecord != null) {
                                centralDirOffset = zip64EndRecord.getOffsetStartCenDirWRTStartDiskNo();
                            }
                        }
                        // The entry ends right before the next local header, or before the central directory.
                        long endOffset;
                        ArrayList<FileHeader> fileHeaders = zipModel.getCentralDirectory().getFileHeaders();
                        // endOffset is inclusive: the last entry ends one byte before the central
                        // directory, any other entry one byte before the next local header.
                        if (index == fileHeaders.size() - 1) {
                            endOffset = centralDirOffset - 1L;
                        } else {
                            FileHeader nextHeader = fileHeaders.get(index + 1);
                            if (nextHeader != null) {
                                endOffset = nextHeader.getOffsetLocalHeader() - 1L;
                                Zip64ExtendedInfo nextZip64ExtraField = nextHeader.getZip64ExtendedInfo();
                                if (nextZip64ExtraField != null && nextZip64ExtraField.getOffsetLocalHeader() != -1L) {
                                    endOffset = nextHeader.getZip64ExtendedInfo().getOffsetLocalHeader() - 1L;
                                }
                            } else {
                                // A null next header yields -1, which the offset check below
                                // rejects.
                                endOffset = -1L;
                            }
                        }
                        if (startOffset < 0L || endOffset < 0L) {
                            throw new ZipException("invalid offset for start and end of local file, cannot remove file");
                        }
                        Objects.requireNonNull(progressMonitor);
                        // Copies the archive from offset 0 up to the entry's local header,
                        // unchanged.
                        maintainer.copyRange(input, output, 0L, startOffset, progressMonitor);
                        ZipHeaderWriter writer = new ZipHeaderWriter();
                        // The local header is written first with the flag false and then, after
                        // renaming, with true; only the second call's return value is used as the
                        // new header length.
                        writer.writeLocalFileHeader(zipModel, localFileHeader, output, false);
                        // Old header length is data start minus header start; a header at 1000
                        // with data at 1090 gives 90 bytes.
                        long oldHeaderLength = localFileHeader.getOffsetStartOfData() - fileHeader.getOffsetLocalHeader();
                        int nameLength;
                        // The name length is counted in bytes under the model's charset when one
                        // is set, otherwise under the default encoding, so non-ASCII names can
                        // count more bytes than characters.
                        if (!Zip4jUtil.isStringNotNullAndNotEmpty(zipModel.getFileNameCharset())) {
                            nameLength = Zip4jUtil.getEncodedStringLength(newName);
                        } else {
                            nameLength = Zip4jUtil.getEncodedStringLength(newName, zipModel.getFileNameCharset());
                        }
                        localFileHeader.setFileName(newName);
                        localFileHeader.setFileNameLength(nameLength);
                        // The central directory header is renamed too, so finalizeZipFile writes
                        // the new name there.
                        fileHeader.setFileName(newName);
                        fileHeader.setFileNameLength(nameLength);
                        int newHeaderLength = writer.writeLocalFileHeader(zipModel, localFileHeader, output, true);
                        // Copies from the old data start up to the central directory: this entry's
                        // data and every later entry move as a block.
                        maintainer.copyRange(input, output, localFileHeader.getOffsetStartOfData(), centralDirOffset, progressMonitor);
                        // If the old header was 90 bytes and the new name is 4 bytes shorter, the
                        // new header is 86 bytes and the delta is -4.
                        long offsetDelta = newHeaderLength - oldHeaderLength;
                        // The central directory begins wherever the copies left the output
                        // pointer.
                        zipModel.getEndCentralDirRecord().setOffsetOfStartOfCentralDir(output.getFilePointer());
                        // A rename keeps the entry count; both counts are set again from the
                        // header list.
                        zipModel.getEndCentralDirRecord().setTotNoOfEntriesInCentralDirOnThisDisk(zipModel.getCentralDirectory().getFileHeaders().size());
                        zipModel.getEndCentralDirRecord().setTotNoOfEntriesInCentralDir(zipModel.getCentralDirectory().getFileHeaders().size());
                        // Shift the local header offsets of all following entries by the header size change.
                        for (int i = index + 1; i < zipModel.getCentralDirectory().getFileHeaders().size(); i++) {
                            long offset = ((FileHeader) zipModel.getCentralDirectory().getFileHeaders().get(i)).getOffsetLocalHeader();
                            if (((FileHeader) zipModel.getCentralDirectory().getFileHeaders().get(i)).getZip64ExtendedInfo() != null
                                    && ((FileHeader) zipModel.getCentralDirectory().getFileHeaders().get(i)).getZip64ExtendedInfo().getOffsetLocalHeader() != -1L) {
                                offset = ((FileHeader) zipModel.getCentralDirectory().getFileHeaders().get(i)).getZip64ExtendedInfo().getOffsetLocalHeader();
                            }
                            ((FileHeader) zipModel.getCentralDirectory().getFileHeaders().get(i)).setOffsetLocalHeader(offset + offsetDelta);
                        }
                        // Writes the central directory and end records from the updated model
                        // after the copied entries.
                        writer.finalizeZipFile(zipModel, output);
                    } catch (ZipException e) {
                        // Each failure path resets the monitor before the cleanup below.
                        progressMonitor.reset();
                        throw e;
                    } catch (Exception e) {
                        progressMonitor.reset();
                        throw new ZipException(e);
                    }
                } catch (Throwable t) {
                    // Close the streams and remove the partially written output before rethrowing.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            throw new ZipException("cannot close input stream or output stream when trying to delete a file from zip file");
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            throw new ZipException("cannot close input stream or output stream when trying to delete a file from zip file");
                        }
                    }
                    if (newPath != null) {
                        // newPath is set only once a name was chosen, so a failure before that
                        // deletes nothing.
                        new File(newPath).delete();
                    }
                    throw t;
                }
                // On success the source archive is left as it was; the caller gets the path of the
                // new copy, which the model now describes and later calls read.
                try {
                    input.close();
                    output.close();
                } catch (IOException e) {
                    throw new ZipException("cannot close input stream or output stream when trying to delete a file from zip file");
                }
                // Later renames and updates read this copy because the model now names it, while
                // zipPath still names the original.
                zipModel.setZipFile(newPath);
                progressMonitor.reset();
                return newPath;
            } else {
                throw new ZipException("input parameters is null in maintain zip file, cannot remove file from archive");
            }
        } else {
            throw new ZipException("Zip file format does not allow updating split/spanned files");
        }
    }

    /**
     * Renames the last META-INF entry whose full name matches the regular expression pattern to
     * entryPath; returns null when it already has that name, else the new archive's path. fileName
     * only appears in the error message.
     */
    public String renameMatchingEntry(String fileName, String pattern, String entryPath, int aliasIndex) throws ZipException {
        if (!Zip4jUtil.isStringNotNullAndNotEmpty(pattern)) {
            throw new ZipException("file name is empty or null, cannot remove file");
        }
        if (this.model == null) {
            this.loadModel();
        }
        if (!this.model.isSplitArchive()) {
            // The model is already set here, so this repeats the file checks but leaves the cached
            // model as it is.
            this.loadModel();
            ZipModel zipModel = this.model;
            CentralDirectory centralDirectory;
            List<FileHeader> list;
            if (zipModel != null && (centralDirectory = zipModel.getCentralDirectory()) != null) {
                list = centralDirectory.getFileHeaders();
            } else {
                list = null;
            }
            FileHeader fileHeader = null;
            String matchedName = null;
            // The last META-INF entry matching the pattern wins.
            for (FileHeader header : list) {
                String entryName = header.getFileName();
                // String.matches needs the whole name to match: "META-INF/.*\\.RSA" matches
                // "META-INF/CERT.RSA" but "CERT" alone does not.
                if (entryName.startsWith("META-INF/") && entryName.matches(pattern)) {
                    fileHeader = header;
                    matchedName = entryName;
                }
            }
            if (fileHeader == null) {
                throw new ZipException("could not find file header for file: " + matchedName + "," + fileName);
            }
            // A match already named entryPath needs no rewrite, so no copy is made.
            if (matchedName == null || !matchedName.equals(entryPath)) {
                try {
                    int indexOf = matchedName.indexOf(47);
                    matchedName.substring(indexOf + 1);
                    int indexOf2 = entryPath.indexOf(47);
                    entryPath.substring(indexOf2 + 1);
                } catch (Exception ignored) {
                }
                // entryPath becomes the entry's full new name, directory part included.
                return this.renameEntry(fileHeader, entryPath, aliasIndex);
            }
            return null;
        } else {
            throw new ZipException("Zip file format does not allow updating split/spanned files");
        }
    }
}
