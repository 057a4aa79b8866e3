/*
 * Unpacks a zip file into a target folder, deletes the zip whatever the outcome, and then tells an
 * Observer whether anything was unpacked. unzipAndDelete does all the file work on the calling
 * thread and only posts the notification, so the observer runs later, on a pass of the main
 * looper.
 */
package nl.q42.soundfocus;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks a downloaded zip into a folder and deletes the zip. The observer is told on the main
 * thread: true when every entry was written, false otherwise.
 */
public class UnZipper extends Observable {

    public void unzipAndDelete(String zipPath, String targetDir, Observer observer) {
        addObserver(observer);
        boolean success = unzip(zipPath, new File(targetDir));
        // The zip is deleted even when unpacking failed, as the broken-zip test expects.
        new File(zipPath).delete();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Observable only notifies when its changed flag is set, and notifyObservers
                // clears the flag again.
                setChanged();
                notifyObservers(success);
            }
        });
    }

    private static boolean unzip(String zipPath, File targetDir) {
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // Copies only the current entry, because the zip stream reports end of
                        // data at the end of each entry.
                        IOUtils.copy(zip, out);
                    }
                }
                entries++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // An IOException or a zip with no entries at all gives false.
        return entries > 0;
    }
}
