/* Stand-in for play-services-vision's TextRecognizer: the served 19.0.0 links but recognises nothing off a phone
 * (its recogniser lives in Google Play services), so this one hands the picture to Debian's tesseract-ocr
 * (`tesseract <png> stdout`, package tesseract-ocr with English data) and returns each paragraph it reads as a
 * TextBlock. Without tesseract it finds nothing, as the served one does. */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class TextRecognizer {
    private static final String TAG = "TextRecognizer";
    private final File workDir;

    private TextRecognizer(Context context) {
        workDir = context.getCacheDir();
    }

    /** The paragraphs read in the frame's picture, keyed 0, 1, 2... in reading order. */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        String text = recognise(frame.getBitmap());
        int key = 0;
        for (String paragraph : text.split("\\n\\s*\\n")) {
            String value = paragraph.trim();
            if (!value.isEmpty()) blocks.put(key++, new TextBlock(value));
        }
        return blocks;
    }

    private String recognise(Bitmap bitmap) {
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png", workDir);
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroy();
            return text.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.w(TAG, "tesseract could not run: " + e);
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (png != null && !png.delete()) png.deleteOnExit();
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(context);
        }
    }
}
