// Stand-in for the kd.bos host: kinds of scheduler jobs.
package kd.bos.schedule.api;

public enum JobType {
	REALTIME
}
