/*
 * Shows the MQTT preference screen defined in the mqtt_preferences resource, whose values Android
 * persists as shared preferences.
 */
package hu.lanroro.microseqr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MqttSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mqtt_preferences);
    }
}
