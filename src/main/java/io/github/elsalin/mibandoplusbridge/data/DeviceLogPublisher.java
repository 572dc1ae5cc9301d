/*
 * Publishes a received device log to shared storage. publish copies the file into
 * Downloads/OplusBandLogs/<base>/, then expand sniffs the copy and writes every archive entry into
 * files/, collecting each written file in one shared list. publish sums that list's sizes and
 * hands it to browseZip, which packs the same files into <base>-browse.zip. A file that is not a
 * recognised archive is only copied, with zero expanded files and no browse ZIP.
 */
package io.github.elsalin.mibandoplusbridge.data;

import android.content.Context;
import android.os.Environment;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Saves a pulled device log under Download/OplusBandLogs/<name>/, expands a zip, tar or tar.gz
 * beside it into files/, and builds one browsable ZIP of the expanded files.
 */
public final class DeviceLogPublisher {
    public static final String FOLDER = "OplusBandLogs";

    public record Result(File browseFile, int extractedFiles, long extractedBytes, String relativeDirectory) {}

    private DeviceLogPublisher() {}

    public static Result publish(Context context, File file) throws IOException {
        String name = file.getName();
        // Strips one archive suffix, trying .tar.gz before .tar and .gz: "log.tar.gz" gives "log",
        // and a name with no such suffix is used whole.
        String base = name.replaceFirst("(\\.tar\\.gz|\\.tgz|\\.tar|\\.zip|\\.gz)$", "");
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        File directory = new File(new File(downloads, FOLDER), base);
        // mkdirs returns false on failure, which becomes an IOException with code
        // DOWNLOAD_DIRECTORY.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("DOWNLOAD_DIRECTORY");
        File saved = new File(directory, name);
        // REPLACE_EXISTING lets a second publish of the same file name overwrite the earlier copy
        // instead of failing.
        Files.copy(file.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);

        File expanded = new File(directory, "files");
        List<File> files = new ArrayList<>();
        try (InputStream input = new BufferedInputStream(new FileInputStream(saved))) {
            // The saved copy is expanded, not the source file; the buffered stream gives expand
            // the mark and reset support it needs.
            expand(input, expanded, files);
        }
        long bytes = 0L;
        for (File each : files) bytes += each.length();
        // With nothing expanded, browseFile is null and no ZIP is written.
        File browse = files.isEmpty() ? null : browseZip(new File(directory, base + "-browse.zip"), expanded, files);
        return new Result(browse, files.size(), bytes,
                Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/" + base);
    }

    /** Recognises gzip, zip and tar by their magic bytes; anything else is kept as saved. */
    private static void expand(InputStream input, File target, List<File> files) throws IOException {
        // The mark limit of 512 covers the 262 header bytes read next, so reset rewinds to the
        // first byte for whichever reader follows.
        input.mark(512);
        // 262 bytes reach the tar magic "ustar" at offset 257 (257 + 5); a shorter file simply
        // fails that check.
        byte[] head = input.readNBytes(262);
        input.reset();
        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            // A gzip layer is removed and the inner data is sniffed again, so a .tar.gz goes on to
            // the tar branch. A gzip wrapping anything else adds no files.
            expand(new BufferedInputStream(new GZIPInputStream(input)), target, files);
        } else if (head.length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            ZipInputStream zip = new ZipInputStream(input);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped; write creates any parent folders a file entry
                // needs.
                if (!entry.isDirectory()) write(zip, target, entry.getName(), files);
            }
        } else if (head.length >= 262 && new String(head, 257, 5, java.nio.charset.StandardCharsets.US_ASCII).equals("ustar")) {
            TarArchiveInputStream tar = new TarArchiveInputStream(input);
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                // Only regular file entries are written, so directories and link entries are
                // passed over.
                if (entry.isFile()) write(tar, target, entry.getName(), files);
            }
        }
    }

    private static void write(InputStream input, File target, String name, List<File> files) throws IOException {
        // The entry name is resolved under target; an entry that falls outside is skipped by the
        // check below and is not added to files.
        File out = new File(target, name);
        // An entry may not climb out of the expansion folder.
        if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) return;
        File parent = out.getParentFile();
        // Nested entries such as "a/b.log" need their folders created before the file can be
        // opened.
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("EXPAND_DIRECTORY");
        try (OutputStream output = new FileOutputStream(out)) {
            // The archive stream ends at the current entry's boundary, so transferTo copies just
            // this entry.
            input.transferTo(output);
        }
        // The list drives the count, the byte total and the browse ZIP.
        files.add(out);
    }

    private static File browseZip(File zipFile, File root, List<File> files) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File each : files) {
                // Names are relative to the files/ folder and use forward slashes: files/a/b.log
                // becomes "a/b.log".
                zip.putNextEntry(new ZipEntry(root.toPath().relativize(each.toPath()).toString().replace('\\', '/')));
                Files.copy(each.toPath(), zip);
                zip.closeEntry();
            }
        }
        return zipFile;
    }
}
