// Stand-in for the GCM Network Manager (com.google.android.gms.gcm.PeriodicTask); not the real library.
// Flex, persistence, network and charging conditions are accepted and not enforced.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private final long periodSeconds;

    private PeriodicTask(Builder b) {
        super(b.service.getName(), b.tag);
        this.periodSeconds = b.period;
    }

    public long getPeriod() { return periodSeconds; }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private long period;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> s) { service = s; return this; }
        public Builder setPeriod(long seconds) { period = seconds; return this; }
        public Builder setFlex(long seconds) { return this; }
        public Builder setTag(String t) { tag = t; return this; }
        public Builder setPersisted(boolean p) { return this; }
        public Builder setUpdateCurrent(boolean u) { return this; }
        public Builder setRequiredNetwork(int n) { return this; }
        public Builder setRequiresCharging(boolean c) { return this; }

        /**
         * This stub checks nothing, while the GCM Network Manager throws IllegalArgumentException
         * for a missing service, tag or period.
         */
        public PeriodicTask build() { return new PeriodicTask(this); }
    }
}
