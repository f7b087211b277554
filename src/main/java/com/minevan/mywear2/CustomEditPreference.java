package com.minevan.mywear2;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

// EditTextPreference that shows its own single-line input dialog
public class CustomEditPreference extends EditTextPreference {

    AlertDialog dialog = null;
    AlertDialog.Builder dialogBuilder = null;

    public CustomEditPreference(Context context, AttributeSet attrs ) {
        super(context, attrs);
        // Only the two-argument constructor sets the button texts. The other constructors skip both
        // calls.
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }
    public CustomEditPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super (context, attrs, defStyle, defStyleRes);

    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    @Override
    protected void onClick() {

        final EditText editText = new EditText(this.getContext());
        editText.setText(this.getText()); // getText() the current preference setting
        editText.setGravity(Gravity.CENTER);
        editText.setMaxLines(1);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // This comes after setInputType, so this listener is the one kept: no auto-text and no
        // capitalisation.
        editText.setKeyListener( QwertyKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE) );

         // Each time onClick() runs, a new builder and dialog replace the fields.
         dialogBuilder = new AlertDialog.Builder(this.getContext());
        dialogBuilder.setTitle(getTitle());
        dialogBuilder.setView(editText);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text goes to setText as typed. It is not trimmed, and empty text is passed too.
                String value = editText.getText().toString();
                setText(value);
                dialog.dismiss();
            }
        });
        // Cancel dismisses without storing anything.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog = dialogBuilder.create();
        // Move focus to the positive button once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Focusable in touch mode is needed for requestFocus to take effect while the
                // device is in touch mode.
                okButton.setFocusable(true);
                okButton.setFocusableInTouchMode(true);
                okButton.requestFocus();
            }
        });
        dialog.show();

    }

}
