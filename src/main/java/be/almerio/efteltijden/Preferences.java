/*
 * Builds a settings screen from the preferences XML resource; PreferenceActivity saves each switch
 * as it is toggled, so this class keeps no state of its own.
 */
package be.almerio.efteltijden;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings, stored in the default SharedPreferences that
 * MyFirebaseMessagingService reads.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
