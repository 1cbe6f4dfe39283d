// Stand-in for the kd.bos host: a business event whose source is a JSON text.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {
	public JsonEvent(Long eventId, String source) {
		super(eventId, source);
	}
}
