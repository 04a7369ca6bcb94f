package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class SettingDispActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Shows the display preferences from R.xml.pref_disp and attaches the handler that clears
        // visit counts. Clearing asks for confirmation in an alert dialog first.
        addPreferencesFromResource(R.xml.pref_disp);

        //イベントセット
        setInitValues();
    }

    private void setInitValues() {

        //アクセス回数をクリア
        Preference prefClearVisitNum = findPreference(getString(R.string.key_clear_visitnum));
        prefClearVisitNum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(SettingDispActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.pref_clear_visitnum)
                        .setMessage(R.string.msg_clear_visitnum)
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Counts are cleared only on the positive button.
                                clearAllVisitNum();
                            }
                        })
                        .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            // The negative button does nothing here; the dialog still closes on
                            // the tap.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                // Returning false leaves the click unconsumed, so default preference handling
                // still runs after the dialog is shown.
                return false;
            }
        });
    }

    private void clearAllVisitNum() {

        // Any exception from opening, clearing or closing skips the remaining steps, including the
        // toast, with no message shown to the user; an opened database is closed all the same.
        try {
            DbAdapter dbAdapter = new DbAdapter(this);
            dbAdapter.open();
            try {
                dbAdapter.clearAllBookmarkVisitNum();
            } finally {
                dbAdapter.close();
            }

            Toast.makeText(this, getString(R.string.msg_clear_visitnum_done), Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {

        }
    }
}
