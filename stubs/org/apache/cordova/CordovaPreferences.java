/*
 * Stand-in for Apache Cordova's CordovaPreferences. The real Cordova Android framework needs androidx
 * and the Android Gradle build, which these machines lack; this is a map of names to strings.
 */
package org.apache.cordova;

import java.util.HashMap;
import java.util.Map;

public class CordovaPreferences {
    private final Map<String, String> prefs = new HashMap<String, String>();

    public String getString(String name, String defaultValue) {
        // Case-sensitive. Cordova lowercases preference names.
        String value = prefs.get(name);
        return value != null ? value : defaultValue;
    }

    public void set(String name, String value) {
        prefs.put(name, value);
    }
}
