// Stand-in for the kd.bos host: the event center. Subscriptions live in the metadata entry
// "bec_subscriptions": {"kind": "events", "events": {"<eventNumber>": {"type": "json" | "entity",
// "entity": "<entityNumber>", "plugins": ["<IEventServicePlugin class>", ...]}}}. Every event raised
// is logged (log()), with what each subscriber returned or the error it raised.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;

public final class Events {
	private static final List<String> LOG = new ArrayList<>();
	private static long nextId = 1;

	private Events() {
	}

	public static List<String> log() {
		return LOG;
	}

	public static void trigger(String eventNumber, String source, List<String> businesskeys) {
		JSONObject subs = Meta.raw("bec_subscriptions");
		JSONObject events = subs == null ? null : subs.getJSONObject("events");
		JSONObject def = events == null ? null : events.getJSONObject(eventNumber);
		JSONArray plugins = def == null ? null : def.getJSONArray("plugins");
		Long eventId = nextId++;
		KDBizEvent evt = def != null && "entity".equals(def.getString("type"))
				? new EntityEvent(eventId, source, def.getString("entity"), businesskeys)
				: new JsonEvent(eventId, source);
		LOG.add("event " + eventNumber + " " + source + (plugins == null ? " (no subscriber)" : ""));
		for (int i = 0; plugins != null && i < plugins.size(); i++) {
			String name = plugins.getString(i);
			try {
				IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(name).getDeclaredConstructor().newInstance();
				LOG.add("  " + name + " returned " + plugin.handleEvent(evt));
			} catch (Exception ex) {
				LOG.add("  " + name + " failed: " + ex);
			}
		}
	}
}
