package com.google.firebase.remoteconfig;

/**
 * Stand-in for the settings of Firebase Remote Config, which no registry serves (see FirebaseRemoteConfig).
 * With no server, developer mode changes nothing.
 */
public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
