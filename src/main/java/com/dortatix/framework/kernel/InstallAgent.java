/*
 * Copies the "configuration" asset tree into the app's files directory on a background thread when
 * the "boot" marker file is missing or records a different asset version, and then records the
 * version. copyFileOrDir walks asset directories recursively and passes single files to copyFile.
 * Both set the shared copyFailed flag, which initialize clears before copying and checks
 * afterwards. A failed copy deletes the marker so that the next start copies again. The returned
 * promise resolves with null once the work ends, whatever the outcome.
 */
package com.dortatix.framework.kernel;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortatix.frameworkhost.FrameworkHostService;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class InstallAgent {

    /**
     * Cleared by initialize before copying and set by any copy error; initialize reads it after
     * the whole tree has been copied.
     */
    private static volatile boolean copyFailed;

    /**
     * Copies one asset to prepend/fileName; the target directory must already exist. Any failure
     * is logged and recorded, possibly leaving a partial file.
     */
    public static void copyFile(Context ctx, String fileName, String prepend) {

        AssetManager assetManager = ctx.getAssets();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assetManager.open(fileName);
            // Example: prepend "<filesDir>" and fileName "configuration/a.json" give
            // "<filesDir>/configuration/a.json".
            String newFileName = prepend + "/" + fileName;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;

            // read returns -1 at the end of the asset, and only the bytes actually read are
            // written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
            in.close();
            out.close();
        } catch (Exception e) {
            copyFailed = true;
            Logger.e("[InstallAgent] (copyFile) Failed to copy " + fileName + ": " + e);

        } finally {
            // Closes the streams on the failure path too; close errors are only logged.
            if (out != null) { try { out.close(); } catch (IOException e) { Logger.e("[InstallAgent] (copyFile) Failed to close OutputStream: " + e);}}
            if (in != null) { try { in.close(); } catch (IOException e) { Logger.e("[InstallAgent] (copyFile) Failed to close InputStream: " + e);}}
        }
    }

    public static void copyFileOrDir(Context ctx, String path, String prepend) {
        AssetManager assetManager = ctx.getAssets();
        String assets[] = null;
        try {
            // AssetManager.list returns an empty array for a plain file, and such a path is copied
            // as a file. An empty directory is handled the same way, and its open then fails and
            // sets copyFailed.
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(ctx, path, prepend);
            } else {
                // The result of mkdirs is not checked; if the directory cannot be made, the later
                // FileOutputStream fails and copyFile records it.
                String fullPath = prepend + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                for (int i = 0; i < assets.length; ++i) {
                    // Child paths stay relative to the asset root, for example
                    // "configuration/sub", so the same prepend is passed down.
                    copyFileOrDir(ctx, path + "/" + assets[i], prepend);
                }
            }
        } catch (IOException ex) {
            copyFailed = true;
        }
    }

    public static Promise initialize(Context ctx) {
        Promise p = new Promise();
        new Thread(new Runnable() {
            public void run() {
                // The boot file stores the last value of FrameworkHostService.assetVersion written
                // after a copy; it decides whether assets are recopied.
                File configFile = new File(ctx.getFilesDir().getAbsolutePath() + "/boot");
                // copy stays true unless the marker file is read without error.
                Boolean copy = true;

                if (configFile.exists()) {
                    FileReader fileReader = null;
                    BufferedReader reader = null;
                    try {
                        fileReader = new FileReader(configFile);
                        reader = new BufferedReader(fileReader);
                        String line;
                        line = reader.readLine();
                        reader.close();
                        fileReader.close();
                        copy = false;
                        // Copies only when assetVersion is non-empty and differs from the marker's
                        // first line, ignoring case. Example: marker "1.2" and assetVersion "1.3"
                        // copy again; with an empty assetVersion, a readable marker never triggers
                        // a copy.
                        if (!(FrameworkHostService.assetVersion.isEmpty()) && !FrameworkHostService.assetVersion.equalsIgnoreCase(line)) {
                            copy = true;
                        }
                    } catch (IOException e) {
                    } finally {
                        try {
                            if (fileReader != null) { fileReader.close(); }
                            if (reader != null) { reader.close(); }
                        } catch (Exception e) {
                            Logger.e("[InstallAgent] (initialize) Failed to close steams1: " + e);
                        }
                    }
                } else {
                    try {
                        // A new empty marker leaves copy true, so the first start always copies.
                        configFile.createNewFile();
                    } catch (IOException e) {
                    }
                }
                if (copy) {
                    copyFailed = false;
                    String assets[] = {"configuration"};
                    for (String asset : assets) {
                        copyFileOrDir(ctx, asset, ctx.getFilesDir().getAbsolutePath());
                    }

                    if (copyFailed) {
                        // Deleting the marker forces a full copy on the next start.
                        configFile.delete();
                    } else if (!(FrameworkHostService.assetVersion.isEmpty())) {
                        FileWriter w = null;
                        BufferedWriter wr = null;
                        try {
                            w = new FileWriter(configFile, false);
                            // BufferedWriter rejects a buffer size of zero or less; the isEmpty
                            // check above keeps this length positive.
                            wr = new BufferedWriter(w, FrameworkHostService.assetVersion.length());
                            wr.write(FrameworkHostService.assetVersion);
                            wr.close();
                        } catch (Exception e) {
                        } finally {
                            try {
                                if (wr != null) { wr.close(); }
                                if (w != null) { w.close(); }
                            } catch (IOException e) {
                                Logger.e("[InstallAgent] (initialize) Failed to close steams2: " + e);
                            }
                        }

                    }
                }
                // Resolves even when copying failed; success shows only in the marker file.
                p.resolve(null);

            }
        }).start();

        return p;
    }
}
