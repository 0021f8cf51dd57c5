// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.ConfigUpdate (Firebase is not served here).
package com.google.firebase.remoteconfig;

import java.util.Set;

/** The keys a realtime update changed. */
public final class ConfigUpdate {

    private final Set<String> updatedKeys;

    public ConfigUpdate(Set<String> updatedKeys) {
        this.updatedKeys = updatedKeys;
    }

    public Set<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
