package io.hypertrack.smart_scheduler;

/**
 * Stand-in for a job of the scheduler io.hypertrack.smart_scheduler, which no registry serves (see
 * SmartScheduler). The network and charging conditions are not waited for, so they are not kept.
 */
public class Job {
    final int jobId;
    final SmartScheduler.JobScheduledCallback callback;
    final long intervalMillis;

    private Job(Builder builder) {
        jobId = builder.jobId;
        callback = builder.callback;
        intervalMillis = builder.intervalMillis;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private long intervalMillis;

        /**
         * jobType and periodicTaskTag are ignored, so a job built as periodic still runs only once
         * in this stub.
         */
        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String periodicTaskTag) {
            this.jobId = jobId;
            this.callback = callback;
        }

        public Builder setRequiredNetworkType(int networkType) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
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
