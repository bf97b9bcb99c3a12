package com.pelvifen.hearingaid.audio.soundmeter;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * A file of that name in the app's own storage, made if it is not there; null when it can't be
     * made.
     */
    public static File createFile(Context context, String fileName) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        File file = new File(dir, fileName);
        try {
            if (!file.exists() && !file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
