/* Stand-in for com.hootsuite.android:nachos' ChipifyingNachoValidator (not served on Maven Central), written from
 * the app's calls: given to a NachoTextView, it chipifies the text left unterminated when the field loses focus. */
package com.hootsuite.nachos.validator;

import com.hootsuite.nachos.NachoTextView;

public class ChipifyingNachoValidator {
    public void validate(NachoTextView view) {
        view.chipifyAllUnterminatedTokens();
    }
}
