// Stand-in for the AppLovin mediation adapter for Google Mobile Ads (com.applovin.mediation), which is not served here: only the members this app calls.
package com.applovin.mediation;

import android.os.Bundle;

/** Builds the extras bundle handed to the AppLovin adapter with an ad request. */
public final class AppLovinExtras {
    private AppLovinExtras() {
    }

    public static class Builder {
        private boolean muteAudio;

        public Builder setMuteAudio(boolean muteAudio) {
            this.muteAudio = muteAudio;
            return this;
        }

        public Bundle build() {
            Bundle extras = new Bundle();
            extras.putBoolean("mute_audio", muteAudio);
            return extras;
        }
    }
}
