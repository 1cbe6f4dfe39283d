// Stand-in for the kd.bos host: raises a business event for its subscribers.
package kd.bos.servicehelper.workflow;

import java.util.Collections;

import kd.bos.standin.Events;

public class EventServiceHelper {
	public static void triggerEventSubscribe(String eventNumber, String json) {
		Events.trigger(eventNumber, json, Collections.<String>emptyList());
	}
}
