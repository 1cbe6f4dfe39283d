// Stand-in for the kd.bos host: a scheduler task's message handler.
package kd.bos.schedule.api;

public interface MessageHandler {
}
