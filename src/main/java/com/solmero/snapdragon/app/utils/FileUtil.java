package com.solmero.snapdragon.app.utils;

import android.content.Context;

import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {
    public static final String NEW_LINE = System.getProperty("line.separator");

    private FileUtil() {
    }

    public static String rawResourceAsString(Context context, int rawResId) throws IOException {
        InputStreamReader reader = new InputStreamReader(context.getResources().openRawResource(rawResId), "UTF-8");
        try {
            return CharStreams.toString(reader);
        } finally {
            Closeables.closeQuietly(reader);
        }
    }
}
