/* Stand-in for play-services-vision's TextBlock (see TextRecognizer): one paragraph of recognised text. */
package com.google.android.gms.vision.text;

public class TextBlock {
    private final String value;

    TextBlock(String value) {
        this.value = value;
    }

    /** The paragraph's lines, joined by "\n". */
    public String getValue() {
        return value;
    }
}
