/*
 * A tap opens an AlertDialog from the row and a choice goes straight into the default shared
 * preferences, whereas the library's ListPreference first asks its change listener, which can veto
 * it.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

/**
 * Stand-in for the support-preference library (preference-v7 is not served): a choice from a
 * list, stored in the default shared preferences; the change reaches their listeners.
 */
public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = array(context, attrs, "entries");
        entryValues = array(context, attrs, "entryValues");
        defaultValue = attrs.getAttributeValue(ANDROID, "defaultValue");
    }

    private static CharSequence[] array(Context context, AttributeSet attrs, String name) {
        return context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, name, 0));
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the stored value (or of the default), null if it has none. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
