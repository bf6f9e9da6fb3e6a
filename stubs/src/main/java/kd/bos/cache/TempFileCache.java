// Stand-in for the platform's temp file cache: saveAsUrl writes the stream to a temp file and returns
// a download URL; getFile maps such a URL back to the file (used by tests).
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Temp files kept under the system temp folder; the URL is "tempfile/download.do?id=&lt;id&gt;".
 */
public class TempFileCache {

    private static final Map<String, File> FILES = new ConcurrentHashMap<>();

    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString();
        try {
            File dir = Files.createTempDirectory("tempfile").toFile();
            File file = new File(dir, fileName);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FILES.put(id, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id;
    }

    /**
     * The file saved under a URL returned by saveAsUrl (or its id), or null.
     */
    public static File getFile(String url) {
        return url == null ? null : FILES.get(url.substring(url.lastIndexOf('=') + 1));
    }
}
