/* Stand-in for play-services-vision's Frame (the served recogniser finds nothing off a phone; see
 * text.TextRecognizer), written from the app's calls: the picture handed to a detector. */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (bitmap == null) throw new IllegalStateException("no bitmap set");
            return new Frame(bitmap);
        }
    }
}
