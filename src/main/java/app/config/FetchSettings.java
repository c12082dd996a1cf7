/*
 * Holds two fetch timing values in seconds: a timeout and a minimum interval between fetches. The
 * constructor is private, so instances come only from the nested Builder. The builder starts from
 * defaults and checks the interval when it is set, and build() copies its current values into an
 * immutable object.
 */
package app.config;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class FetchSettings {

    public long getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public long getMinIntervalSeconds() {
        return this.minIntervalSeconds;
    }

    public static class Builder {
        /**
         * Only the minimum interval has a setter, so every built instance keeps this 60-second
         * timeout.
         */
        private long timeoutSeconds = 60L;
        /**
         * Starts from the Remote Config library's own default minimum fetch interval constant.
         */
        private long minIntervalSeconds = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;



        /**
         * Zero is accepted and means no required wait between fetches. A negative value throws
         * before the field is touched, so the builder keeps its previous interval. On success it
         * returns the same builder for chaining.
         */
        public FetchSettings.Builder setMinIntervalSeconds(long minIntervalSeconds) {
            if (minIntervalSeconds < 0L) {
                throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. " + minIntervalSeconds + " is an invalid argument");
            } else {
                this.minIntervalSeconds = minIntervalSeconds;
                return this;
            }
        }



        public FetchSettings build() {
            return new FetchSettings(this);
        }
    }

    private final long timeoutSeconds;
    private final long minIntervalSeconds;

    /**
     * Values are copied at build time, so later setter calls on the same builder do not change
     * instances already built.
     */
    private FetchSettings(FetchSettings.Builder builder) {
        this.timeoutSeconds = builder.timeoutSeconds;
        this.minIntervalSeconds = builder.minIntervalSeconds;
    }
}
