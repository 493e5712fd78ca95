package com.dalvevex.visu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Reads and writes a small text file in the app's private files folder. */
public class ReadWriteFile {

    /** The file's text, or null when it does not exist or cannot be read. */
    public static String readFile(String name, Context context) {
        try {
            FileInputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Replaces the file's text; false when it cannot be written. */
    public static boolean writeFile(String name, String content, Context context) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
