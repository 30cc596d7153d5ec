package io.hypertrack.smart_scheduler;

/**
 * Stand-in for a job of the scheduler io.hypertrack.smart_scheduler, which no registry serves (see
 * SmartScheduler).
 */
public class Job {
    final int jobId;
    final SmartScheduler.JobScheduledCallback callback;
    final int jobType;
    final String periodicTaskTag;
    final int networkType;
    final boolean requiresCharging;
    final long intervalMillis;

    private Job(Builder builder) {
        jobId = builder.jobId;
        callback = builder.callback;
        jobType = builder.jobType;
        periodicTaskTag = builder.periodicTaskTag;
        networkType = builder.networkType;
        requiresCharging = builder.requiresCharging;
        intervalMillis = builder.intervalMillis;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private final int jobType;
        private final String periodicTaskTag;
        private int networkType;
        private boolean requiresCharging;
        private long intervalMillis;

        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String periodicTaskTag) {
            this.jobId = jobId;
            this.callback = callback;
            this.jobType = jobType;
            this.periodicTaskTag = periodicTaskTag;
        }

        public Builder setRequiredNetworkType(int networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setIntervalMillis(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
