/*
 * Finds version text packaged with the app: readVersion keeps the trimmed first line of a
 * classpath resource, and readAsset returns a whole asset as UTF-8 text. A missing resource or any
 * read failure comes back as null.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a library's version from the version file it ships in the app (under META-INF).
 */
public class VersionReader {
    public final Context context;

    public VersionReader(Context context) {
        this.context = context;
    }

    /** The first line of the resource, trimmed; null when it is missing or unreadable. */
    public String readVersion(String resourcePath) {
        // With no context, this class's own loader is used, so the lookup still runs.
        ClassLoader loader = context != null ? context.getClassLoader() : VersionReader.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return null;
            }
            String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
            // An empty resource makes readLine return null, so the result is null; a first line of
            // " 1.4.0 " gives "1.4.0".
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** The whole text of an asset of the app; null when it is missing or unreadable. */
    public String readAsset(String path) {
        try {
            return new String(HttpClient.readAll(context.getAssets().open(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
