/*
 * Names a private SharedPreferences file and holds a field for its preferences.
 */
package com.talvetec.isecurity.android;

import android.content.SharedPreferences;

public class PersistedProperties {
    public static final String PRIVATE_PROPERTIES_FILE = "Orion_Private_Properties"; 
    private SharedPreferences privateProperties;

}
