/*
 * Shows the main preferences from R.xml.pref and wires their handlers. The status-bar checkbox
 * posts or removes a notification, the Display entry opens SettingDispActivity, and the About
 * entry shows AboutMeDialog. The tablet-mode value is recorded at creation, and onDestroy
 * relaunches MainActivity if it has changed.
 */
package org.vallador.bookmarkapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity {

    /**
     * Snapshot of tablet mode taken at creation and compared in onDestroy.
     */
    boolean modeTablet;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref);

        //Load defalt setting
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        modeTablet = pref.getBoolean(getString(R.string.key_mode_tablet), false);
		
		//各種イベント発行
		setInitValues();
	}

	private void setInitValues() {
		
		//ステータスバーに登録
		CheckBoxPreference statusbarLaunch = (CheckBoxPreference)findPreference(getString(R.string.key_statusbar_launch));
		statusbarLaunch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// newValue is the checkbox's pending state; returning true lets the preference
				// store it.
				boolean value = (Boolean)newValue;
				controlStatusBar(value);
				return true;
			}
		});

        //表示
        Preference prefDisplay = findPreference(getString(R.string.key_display));
        prefDisplay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(SettingActivity.this, SettingDispActivity.class);
                SettingActivity.this.startActivity(intent);
                return false;
            }
        });
		
		//このアプリについて
		Preference prefAboutMe = findPreference(getString(R.string.key_about_me));
		prefAboutMe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				AboutMeDialog dialog = new AboutMeDialog(SettingActivity.this);
				dialog.show();
				
				return false;
			}
		});
	}
	
	private void controlStatusBar(boolean notice) {
		
		// Notice type 2 or 1 depends on the bookmark-on-notify setting as it stands at the moment
		// of the toggle.
		if(notice) {
			
			//ブックマークを開ける？
			boolean showBookmark = pref.getBoolean(getString(R.string.key_bookmark_on_notify), false);
			if(showBookmark) {
				AppNotification.putNotice(getApplicationContext(), AppNotification.MODE_SHOW_BOOKMARK);
			} else {
				AppNotification.putNotice(getApplicationContext(), AppNotification.MODE_STANDARD);
			}
		}
		else {
			AppNotification.removeNotice(getApplicationContext());
		}
	}

    @Override
    protected void onDestroy() {

        boolean tablet = pref.getBoolean(getString(R.string.key_mode_tablet), false);
        // On a change, CLEAR_TOP finishes any activities above an existing MainActivity, so it is
        // shown again under the new mode.
        if(tablet!=modeTablet) {

            //メインのアクティビティを破棄
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onDestroy();
    }
}
