package deen.app.mrschak.myhalalscanner.addEditProduct;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import deen.app.mrschak.myhalalscanner.R;

/**
 * A number field of the product form (a nutrient amount or the serving size). It keeps the name
 * under which OFF receives its value (entryName), the spinner that holds its unit (attachedSpinner,
 * also given in a layout as app:attachedSpinner="@id/...") and shows an error, on its
 * TextInputLayout when it has one, while its text is not a number.
 * Written in Java so that Kotlin callers can use both setEntryName(...) and entryName.
 */
public class CustomValidatingEditTextView extends AppCompatEditText {
    private String entryName;
    private Spinner attachedSpinner;
    private int attachedSpinnerId = View.NO_ID;
    private TextInputLayout textInputLayout;

    public CustomValidatingEditTextView(Context context) {
        this(context, null);
    }

    public CustomValidatingEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
    }

    public CustomValidatingEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomValidatingEditTextView);
            attachedSpinnerId = a.getResourceId(R.styleable.CustomValidatingEditTextView_attachedSpinner, View.NO_ID);
            a.recycle();
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showError(isNumber(s) ? null : getContext().getString(R.string.error_not_a_number));
            }
        });
    }

    /** Empty, or a decimal number written with '.' or ','. */
    private static boolean isNumber(CharSequence s) {
        return s.length() == 0 || s.toString().trim().replace(',', '.').matches("[0-9]*\\.?[0-9]+|[0-9]+\\.");
    }

    private void showError(String error) {
        if (textInputLayout != null) {
            textInputLayout.setError(error);
        } else {
            setError(error);
        }
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /** The unit spinner: set from code, or looked up by the id the layout gave. */
    public Spinner getAttachedSpinner() {
        if (attachedSpinner == null && attachedSpinnerId != View.NO_ID) {
            attachedSpinner = getRootView().findViewById(attachedSpinnerId);
        }
        return attachedSpinner;
    }

    public void setAttachedSpinner(Spinner attachedSpinner) {
        this.attachedSpinner = attachedSpinner;
    }

    public void setTextInputLayout(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }
}
