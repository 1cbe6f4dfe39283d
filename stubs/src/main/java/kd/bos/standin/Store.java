// Stand-in for the kd.bos host: the database, in memory, one per run. Records are maps keyed by the
// metadata's field names (base data as a Long id, or the text id of a record seeded with one, as the
// host keys bos_entityobject by entity number; multi base data as a list of ids, entries as lists
// of row maps with id and seq). Every write is journaled ("saved <entity> <id> {...}" /
// "deleted <entity> <id>") and, inside a transaction, can be undone.
package kd.bos.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {
	private static Store current = new Store();

	private final Map<String, LinkedHashMap<Object, Map<String, Object>>> tables = new HashMap<>();
	private final List<String> journal = new ArrayList<>();
	private final Deque<Tx> txs = new ArrayDeque<>();
	private long nextId = 100000L;

	private static final class Tx {
		final List<Object[]> undo = new ArrayList<>(); // {entity key, id, previous record or null}
		final List<String> lines = new ArrayList<>();
		boolean rollback;
	}

	/** The one store of this run. */
	public static synchronized Store get() {
		return current;
	}

	/** Starts a new, empty store. */
	public static synchronized void reset() {
		current = new Store();
	}

	/** One printable line per record saved or deleted, in order. */
	public List<String> journal() {
		return journal;
	}

	// ---------------------------------------------------------------- seed data

	/** Loads a seed file {"entity": [ {field: value, ...}, ... ], ...}; seeding is not journaled. */
	public synchronized void seed(File json) {
		try {
			seed(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("cannot read " + json + ": " + e.getMessage(), e);
		}
	}

	/** Loads seed data given as JSON text. */
	public synchronized void seed(String jsonText) {
		JSONObject all = JSON.parseObject(jsonText, Feature.OrderedField);
		for (String entity : all.keySet()) {
			MainEntityType t = Meta.type(entity);
			for (Object o : all.getJSONArray(entity)) {
				Map<String, Object> rec = fromJson(t, (JSONObject) o, false);
				masterId(rec);
				table(t.getName()).put(rec.get("id"), rec);
			}
		}
	}

	private Map<String, Object> fromJson(DynamicObjectType t, JSONObject o, boolean entry) {
		Map<String, Object> given = new HashMap<>();
		for (String k : o.keySet()) {
			if (t.getProperty(k) == null) {
				throw new IllegalArgumentException("seed data: unknown field " + k + " of " + t.getName());
			}
			given.put(k.toLowerCase(), o.get(k));
		}
		Map<String, Object> rec = new LinkedHashMap<>();
		for (IDataEntityProperty p : t.getProperties()) {
			Object v = given.get(p.getName().toLowerCase());
			if (p instanceof EntryProp) {
				List<Map<String, Object>> rows = new ArrayList<>();
				if (v != null) {
					for (Object r : (JSONArray) v) {
						Map<String, Object> row = fromJson(((EntryProp) p).getItemType(), (JSONObject) r, true);
						if (Values.isDefault(row.get("seq"))) {
							row.put("seq", rows.size() + 1);
						}
						rows.add(row);
					}
				}
				rec.put(p.getName(), rows);
			} else if (p instanceof MulBasedataProp) {
				List<Long> ids = new ArrayList<>();
				if (v != null) {
					for (Object id : (JSONArray) v) {
						ids.add(Values.toLong(id));
					}
				}
				rec.put(p.getName(), ids);
			} else if (p instanceof BasedataProp) {
				rec.put(p.getName(), Values.key(v instanceof JSONObject ? ((JSONObject) v).get("id") : v));
			} else if ("id".equals(p.getName()) && Values.key(v) instanceof String) {
				rec.put(p.getName(), Values.key(v));
			} else {
				rec.put(p.getName(), ((DynamicProperty) p).convert(v));
			}
		}
		if (rec.get("id") instanceof String) {
			return rec; // a text key (the host keys some of its entities by their number)
		}
		long id = Values.toLong(rec.get("id"));
		if (id == 0L) {
			id = newId();
		}
		nextId = Math.max(nextId, id + 1);
		rec.put("id", id);
		return rec;
	}

	// ---------------------------------------------------------------- reading

	private LinkedHashMap<Object, Map<String, Object>> table(String entity) {
		String key = entity.toLowerCase();
		LinkedHashMap<Object, Map<String, Object>> t = tables.get(key);
		if (t == null) {
			t = new LinkedHashMap<>();
			tables.put(key, t);
		}
		return t;
	}

	/** The records of an entity, in the order they were written (read only). */
	public synchronized List<Map<String, Object>> records(String entity) {
		return new ArrayList<>(table(entity).values());
	}

	/** One record (read only), or null. */
	public synchronized Map<String, Object> record(String entity, Object id) {
		return id == null ? null : table(entity).get(Values.key(id));
	}

	/** The whole object of that id (base data loaded lazily), or null. */
	public synchronized DynamicObject loadObject(String entity, Object id) {
		Map<String, Object> rec = record(entity, id);
		return rec == null ? null : toObject(Meta.type(entity), rec);
	}

	private DynamicObject toObject(DynamicObjectType t, Map<String, Object> rec) {
		DynamicObject o = new DynamicObject(t);
		o.__setLoaded(rec);
		List<IDataEntityProperty> props = t.getProperties();
		for (int i = 0; i < props.size(); i++) {
			IDataEntityProperty p = props.get(i);
			Object v = rec.get(p.getName());
			if (p instanceof EntryProp) {
				DynamicObjectCollection col = (DynamicObjectCollection) o.__raw(i);
				for (Object row : (List<?>) v) {
					col.add(toObject(col.getDynamicObjectType(), cast(row)));
				}
			} else if (p instanceof MulBasedataProp) {
				DynamicObjectCollection col = (DynamicObjectCollection) o.__raw(i);
				for (Object id : (List<?>) v) {
					DynamicObject row = new DynamicObject(col.getDynamicObjectType());
					row.__setRaw(row.getDataEntityType().indexOf("fbasedataid"), id);
					row.__setFromStore(true);
					col.add(row);
				}
			} else {
				o.__setRaw(i, v instanceof Date ? new Date(((Date) v).getTime()) : v);
			}
		}
		o.__setFromStore(true);
		return o;
	}

	// ---------------------------------------------------------------- writing

	public synchronized long newId() {
		return nextId++;
	}

	public synchronized long[] newIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = newId();
		}
		return ids;
	}

	/**
	 * Saves a main-entity object: a new one (id 0 or unknown id) is inserted whole, with new ids for
	 * itself and its entry rows; one read from the store writes the properties (an entry: all its
	 * rows) that differ from what it was read with, so what others wrote meanwhile to the other
	 * properties stays; a new object given the id of an existing record writes only the properties
	 * that were set on it.
	 */
	public synchronized void save(DynamicObject obj) {
		DynamicObjectType t = obj.getDataEntityType();
		long id = Values.toLong(obj.getPkValue());
		Map<String, Object> old = id == 0L ? null : record(t.getName(), id);
		if (id == 0L) {
			id = newId();
			obj.__setRaw(t.indexOf("id"), id);
		}
		Map<String, Object> rec = toRecord(obj);
		if (old != null && !obj.__isFromStore()) {
			Map<String, Object> merged = new LinkedHashMap<>(old);
			for (String name : obj.__touched()) {
				String canonical = t.getProperty(name).getName();
				merged.put(canonical, rec.get(canonical));
			}
			rec = merged;
		} else if (old != null && obj.__loaded() != null) {
			Map<String, Object> merged = new LinkedHashMap<>(old);
			for (Map.Entry<String, Object> e : rec.entrySet()) {
				if (!java.util.Objects.equals(e.getValue(), obj.__loaded().get(e.getKey()))) {
					merged.put(e.getKey(), e.getValue());
				}
			}
			rec = merged;
		}
		put(t.getName(), id, rec);
		obj.__setLoaded(rec);
		int m = t.indexOf("masterid");
		if (m >= 0 && Values.toLong(obj.__raw(m)) == 0L) {
			obj.set("masterid", rec.get("masterid"));
		}
		stored(obj);
	}

	private void stored(DynamicObject o) {
		o.__setFromStore(true);
		for (int i = 0; i < o.getDataEntityType().getProperties().size(); i++) {
			if (o.getDataEntityType().getProperties().get(i) instanceof DynamicCollectionProperty) {
				for (DynamicObject row : (DynamicObjectCollection) o.__raw(i)) {
					stored(row);
				}
			}
		}
	}

	private Map<String, Object> toRecord(DynamicObject o) {
		DynamicObjectType t = o.getDataEntityType();
		Map<String, Object> rec = new LinkedHashMap<>();
		List<IDataEntityProperty> props = t.getProperties();
		for (int i = 0; i < props.size(); i++) {
			IDataEntityProperty p = props.get(i);
			Object v = o.__raw(i);
			if (p instanceof EntryProp) {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					DynamicObjectType rt = row.getDataEntityType();
					if (Values.toLong(row.getPkValue()) == 0L) {
						row.__setRaw(rt.indexOf("id"), newId());
					}
					row.__setRaw(rt.indexOf("seq"), rows.size() + 1);
					rows.add(toRecord(row));
				}
				rec.put(p.getName(), rows);
			} else if (p instanceof MulBasedataProp) {
				List<Long> ids = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					long id = refId(row.__raw(row.getDataEntityType().indexOf("fbasedataid")));
					if (id != 0L) {
						ids.add(id);
					}
				}
				rec.put(p.getName(), ids);
			} else if (p instanceof BasedataProp) {
				rec.put(p.getName(), Values.key(v));
			} else {
				rec.put(p.getName(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
			}
		}
		return rec;
	}

	private static long refId(Object v) {
		return v instanceof DynamicObject ? Values.toLong(((DynamicObject) v).getPkValue()) : Values.toLong(v);
	}

	/** Writes a whole record (given SQL uses this); journaled as saved. */
	public synchronized void put(String entity, long id, Map<String, Object> rec) {
		MainEntityType t = Meta.type(entity);
		rec.put("id", id);
		masterId(rec);
		Map<String, Object> old = table(t.getName()).put(id, rec);
		changed(t.getName(), id, old, "saved " + t.getName() + " " + id + " " + describe(t, rec));
	}

	/** Base data: an empty masterid is the record's own id (host convention). */
	private static void masterId(Map<String, Object> rec) {
		if (rec.containsKey("masterid") && Values.toLong(rec.get("masterid")) == 0L) {
			rec.put("masterid", rec.get("id"));
		}
	}

	/** Deletes records by id; returns how many existed. */
	public synchronized int delete(String entity, Collection<?> ids) {
		MainEntityType t = Meta.type(entity);
		int n = 0;
		for (Object id : ids) {
			long key = Values.toLong(id);
			Map<String, Object> old = table(t.getName()).remove(key);
			if (old != null) {
				n++;
				changed(t.getName(), key, old, "deleted " + t.getName() + " " + key);
			}
		}
		return n;
	}

	private void changed(String entity, long id, Map<String, Object> old, String line) {
		line = new String(line); // distinct identity, so a rollback removes exactly its own lines
		journal.add(line);
		Tx tx = txs.peek();
		if (tx != null) {
			tx.undo.add(new Object[] { entity, id, old });
			tx.lines.add(line);
		}
	}

	/** A record's non-empty fields as "{field=value, ...}" (entries as lists of rows, base data as ids). */
	public static String describe(DynamicObjectType t, Map<String, Object> rec) {
		StringBuilder sb = new StringBuilder("{");
		for (IDataEntityProperty p : t.getProperties()) {
			String name = p.getName();
			Object v = rec.get(name);
			if ("id".equals(name) || "seq".equals(name) || Values.isDefault(v)) {
				continue;
			}
			sb.append(sb.length() == 1 ? "" : ", ").append(name).append('=');
			if (p instanceof EntryProp) {
				sb.append('[');
				int k = 0;
				for (Object row : (List<?>) v) {
					sb.append(k++ == 0 ? "" : ", ").append(describe(((EntryProp) p).getItemType(), cast(row)));
				}
				sb.append(']');
			} else if (p instanceof MulBasedataProp) {
				sb.append(v);
			} else {
				sb.append(Values.format(v));
			}
		}
		return sb.append('}').toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object row) {
		return (Map<String, Object>) row;
	}

	// ---------------------------------------------------------------- transactions

	/** The innermost open transaction, or null. */
	public synchronized Object txCurrent() {
		return txs.peek();
	}

	/** Opens a new (innermost) transaction. */
	public synchronized Object txBegin() {
		Tx tx = new Tx();
		txs.push(tx);
		return tx;
	}

	public synchronized void txMarkRollback(Object tx) {
		((Tx) tx).rollback = true;
	}

	/** Closes a transaction; if it was marked for rollback, its writes and journal lines are undone. */
	public synchronized void txEnd(Object tx) {
		Tx t = (Tx) tx;
		txs.remove(t);
		if (!t.rollback) {
			return;
		}
		for (int i = t.undo.size() - 1; i >= 0; i--) {
			Object[] u = t.undo.get(i);
			@SuppressWarnings("unchecked")
			Map<String, Object> old = (Map<String, Object>) u[2];
			if (old == null) {
				table((String) u[0]).remove(u[1]);
			} else {
				table((String) u[0]).put(u[1], old);
			}
		}
		Set<String> undone = Collections.newSetFromMap(new IdentityHashMap<String, Boolean>());
		undone.addAll(t.lines);
		journal.removeIf(undone::contains);
	}
}
