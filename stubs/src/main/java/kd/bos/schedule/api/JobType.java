// Stand-in for the platform's job type of a background job (JobType).
package kd.bos.schedule.api;

/**
 * Stand-in for the platform's job type of a background job.
 */
public enum JobType {
    REALTIME
}
