/*
 * Copies an input stream into a new, uniquely named file under /healthdoctor/ on external storage.
 * It returns the file's absolute path, or null on an I/O error. The folder is created on first
 * use, together with a .nomedia marker file.
 */
package com.example.doctorchat.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtiles {
    public static final String PROJECT_ROOT_PATH = "/healthdoctor/";
    
    public static String saveFileForInputStream(InputStream is) {
        FileOutputStream os = null;
        File file = new File(Environment.getExternalStorageDirectory(), PROJECT_ROOT_PATH);
        if (!file.exists()) {
            file.mkdirs();
            // The marker is only created when the folder itself is new, so an existing folder that
            // has no marker keeps it missing.
            createNomediaFile(file);
        }
        try {
            // The millisecond timestamp is the prefix, and createTempFile adds random characters
            // to make the name unique. The suffix is a single dot.
            file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".", file);
            os = new FileOutputStream(file);
            int len = 0;
            byte[] buffer = new byte[8192];
            // The loop ends when read returns 0 or -1. The input stream is never closed here, so
            // the caller owns it.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            // The finally block still flushes and closes the output before this path reaches the
            // caller.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void createNomediaFile(File file) {

        try {
            File nomedia = new File(file, ".nomedia");
            nomedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
