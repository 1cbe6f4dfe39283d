// Stand-in for the kd.bos host: the metadata of all entities, read from every metadata/*.json on the classpath.
package kd.bos.standin;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
	private static Map<String, JSONObject> defs; // entity number (lower case) -> def
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	private Meta() {
	}

	/** The raw definition of an entity (fastjson object, keys in file order), or null if unknown. */
	public static synchronized JSONObject raw(String entity) {
		return entity == null ? null : defs().get(entity.toLowerCase());
	}

	public static boolean exists(String entity) {
		return raw(entity) != null;
	}

	/** The entity whose "table" is that table name (case-insensitive), or null. */
	public static synchronized String entityOfTable(String table) {
		for (JSONObject def : defs().values()) {
			if (table.equalsIgnoreCase(def.getString("table"))) {
				return def.getString("$number");
			}
		}
		return null;
	}

	/** The entity type (BillEntityType for kind "bill", the default); an unknown entity is an error. */
	public static synchronized MainEntityType type(String entity) {
		JSONObject def = raw(entity);
		if (def == null) {
			throw new IllegalArgumentException("unknown entity: " + entity);
		}
		String key = entity.toLowerCase();
		MainEntityType t = TYPES.get(key);
		if (t == null) {
			String number = def.getString("$number");
			String kind = def.getString("kind");
			t = kind == null || "bill".equals(kind) ? new BillEntityType(number, def.getString("table"))
					: new MainEntityType(number, def.getString("table"));
			TYPES.put(key, t);
			addFields(t, def.getJSONObject("fields"), false);
		}
		return t;
	}

	private static void addFields(DynamicObjectType t, JSONObject fields, boolean entry) {
		t.addProperty(new DynamicProperty("id", "long"));
		if (entry) {
			t.addProperty(new DynamicProperty("seq", "int"));
		}
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, Object> f : fields.entrySet()) {
			String name = f.getKey();
			if (t.getProperty(name) != null) {
				continue; // id / seq listed explicitly
			}
			Object spec = f.getValue();
			if (spec instanceof JSONObject) {
				EntryType item = new EntryType(name);
				addFields(item, (JSONObject) spec, true);
				t.addProperty(new EntryProp(name, item));
				continue;
			}
			String s = String.valueOf(spec).trim();
			if (s.startsWith("ref:")) {
				t.addProperty(new BasedataProp(name, s.substring(4)));
			} else if (s.startsWith("refs:")) {
				t.addProperty(new MulBasedataProp(name, s.substring(5)));
			} else if ("decimal".equals(s)) {
				t.addProperty(new DecimalProp(name));
			} else if ("date".equals(s) || "datetime".equals(s)) {
				t.addProperty(new DateTimeProp(name));
			} else if ("text".equals(s) || "int".equals(s) || "long".equals(s) || "boolean".equals(s)) {
				t.addProperty(new DynamicProperty(name, s));
			} else {
				throw new IllegalArgumentException("unknown field type " + s + " of " + t.getName() + "." + name);
			}
		}
	}

	private static Map<String, JSONObject> defs() {
		if (defs == null) {
			defs = new LinkedHashMap<>();
			try {
				for (String res : resources()) {
					try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(res)) {
						String text = new String(readAll(in), StandardCharsets.UTF_8);
						JSONObject file = JSON.parseObject(text, Feature.OrderedField);
						for (String number : file.keySet()) {
							merge(number, file.getJSONObject(number));
						}
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot read metadata: " + e.getMessage(), e);
			}
		}
		return defs;
	}

	private static void merge(String number, JSONObject def) {
		JSONObject old = defs.get(number.toLowerCase());
		if (old == null) {
			def.put("$number", number);
			defs.put(number.toLowerCase(), def);
			return;
		}
		for (String k : def.keySet()) {
			Object v = def.get(k);
			if (old.get(k) instanceof JSONObject && v instanceof JSONObject) {
				old.getJSONObject(k).putAll((JSONObject) v);
			} else {
				old.put(k, v);
			}
		}
	}

	/** Resource names metadata/*.json in every classpath root (directories and jars). */
	private static List<String> resources() throws Exception {
		Set<String> names = new LinkedHashSet<>();
		Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.getName().endsWith(".json")) {
							names.add("metadata/" + f.getName());
						}
					}
				}
			} else if ("jar".equals(url.getProtocol())) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String n = entries.nextElement().getName();
					if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
						names.add(n);
					}
				}
			}
		}
		List<String> sorted = new ArrayList<>(names);
		java.util.Collections.sort(sorted);
		return sorted;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
