/*
 * Stand-in for pocketsphinx for Android (its engine is a native library built only for Android
 * devices and cannot load on this JVM): the folder its models are synced to.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;
import java.io.File;
import java.io.IOException;

public class Assets {

    private final File syncDir;

    public Assets(Context context) throws IOException {
        File external = context.getExternalFilesDir(null);
        if (external == null) {
            throw new IOException("cannot get external files dir");
        }
        syncDir = new File(external, "sync");
    }

    public File syncAssets() throws IOException {
        if (!syncDir.isDirectory() && !syncDir.mkdirs()) {
            throw new IOException("cannot create " + syncDir);
        }
        return syncDir;
    }
}
