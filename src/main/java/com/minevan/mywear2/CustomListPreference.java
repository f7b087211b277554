/*
 * ListPreference that shows its own single-choice AlertDialog when clicked, instead of the
 * library's default dialog. onClick captures the entries, entry values, summary and current value,
 * then preselects the current value. Tapping a row stores entryValues at that row through setValue
 * and closes the dialog. Cancel closes the dialog without changes. Once the dialog is shown, focus
 * moves to its list.
 */
package com.minevan.mywear2;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class CustomListPreference extends ListPreference {

    AlertDialog dialog = null;
    /**
     * These fields are refreshed on every click, so they reflect the preference as of the last
     * dialog opened.
     */
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String summaryText;
    private String currentValue;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public CustomListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super (context, attrs, defStyle, defStyleRes);

    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    @Override
    protected void onClick() {


        // The entries and values are read fresh each time, so changes made after inflation appear
        // in the next dialog.
        entries = this.getEntries();
        entryValues = this.getEntryValues();
        summaryText = this.getSummary().toString();
        currentValue = this.getValue();
        // When currentValue matches no entry value, the index is -1 and no row starts checked.
        int current_index = this.findIndexOfValue(currentValue);



        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getTitle());

        // The click handler indexes entryValues by the clicked position, so the entries shown here
        // must be in the same order as entryValues.
        builder.setSingleChoiceItems(entries, current_index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Picking the row that is already checked still calls setValue with the same
                // value.
                setValue( entryValues[item].toString() );
                dialog.dismiss();
            }

        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Each click replaces the dialog field, so it always refers to the most recent dialog.
        dialog = builder.create();
        // Move focus to the list once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                // The list view is read in the show listener, after the dialog has been created
                // and shown.
                ListView listView = dialog.getListView();
                listView.setFocusable(true);
                listView.setFocusableInTouchMode(true);
                listView.requestFocus();
            }
        });
        dialog.show();
    }



}
