// Stand-in for the kd.bos host: an event-center subscriber plug-in.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
	default Object handleEvent(KDBizEvent evt) {
		return null;
	}
}
