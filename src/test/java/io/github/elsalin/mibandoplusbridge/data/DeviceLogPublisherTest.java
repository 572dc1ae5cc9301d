/*
 * Checks what DeviceLogPublisher.publish does with a file in the cache, by file type. Zip and tar
 * archives are expanded into a folder under Download/OplusBandLogs named after the file. The
 * result then reports a browse file, itself a zip that lists what was extracted, along with file
 * and byte counts. Entries whose path climbs out of the folder are skipped. Any other file is
 * saved without expanding, so it has no browse file and a count of zero.
 */
package io.github.elsalin.mibandoplusbridge.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLogPublisherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void zipAndTarExpandInsideTheirFolderAndOtherFilesAreOnlySaved() throws Exception {
        File zip = new File(app.getCacheDir(), "band.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry stays inside the folder and one uses "../" to climb out of it, so the
            // counts show that only the first is extracted.
            for (String name : List.of("logs/a.txt", "../escape.txt")) {
                out.putNextEntry(new ZipEntry(name));
                out.write("line\n".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        DeviceLogPublisher.Result zipped = DeviceLogPublisher.publish(app, zip);
        // The folder name is the file name without its ".zip" extension.
        assertEquals("Download/OplusBandLogs/band", zipped.relativeDirectory());
        // One file, not two, because the climbing entry is skipped.
        assertEquals(1, zipped.extractedFiles());
        assertEquals(List.of("logs/a.txt"), entries(zipped.browseFile()));
        // No file named escape.txt appears beside the browse file.
        assertFalse(new File(zipped.browseFile().getParentFile(), "escape.txt").exists());

        File tar = new File(app.getCacheDir(), "dump.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            TarArchiveEntry entry = new TarArchiveEntry("b.txt");
            // The size must be set before writing, because the tar stream refuses data beyond the
            // size declared for the entry.
            entry.setSize(3);
            out.putArchiveEntry(entry);
            out.write(new byte[] {'a', 'b', 'c'});
            out.closeArchiveEntry();
        }
        DeviceLogPublisher.Result tarred = DeviceLogPublisher.publish(app, tar);
        // The byte count is the content size of the entry, here 3, not the size of the tar file.
        assertEquals(3, tarred.extractedBytes());
        assertEquals(List.of("b.txt"), entries(tarred.browseFile()));

        File text = new File(app.getCacheDir(), "note.txt");
        Files.writeString(text.toPath(), "plain");
        DeviceLogPublisher.Result kept = DeviceLogPublisher.publish(app, text);
        // A plain text file is not an archive, so it has no browse file.
        assertNull(kept.browseFile());
        assertEquals(0, kept.extractedFiles());
    }

    /**
     * Lists the entry names in the order the zip reports them, which is why the tests compare the
     * names as ordered lists.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }
}
