/*
 * Reads the default-disc path from the DmSettingPref preferences. They are opened once with the
 * application context when the enum is first used, and an unset key yields the empty default.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppContext;

public enum StorageSettings {
    INSTANCE;

    public SharedPreferences prefs;

    StorageSettings() {
        Context context = AppContext.instance.context;
        prefs = context.getSharedPreferences("DmSettingPref", Context.MODE_PRIVATE);
    }

    public String getDefaultDisc() {
        return prefs.getString("pref_key_setting_def_disc", "");
    }
}
