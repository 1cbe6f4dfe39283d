// Stand-in for the kd.bos host: one conversion rule (source, target, field map, plug-ins),
// read from the metadata by kd.bos.standin.ConvertRules.
package kd.bos.entity.botp;

import java.util.List;
import java.util.Map;

public class ConvertRuleElement {
	private final String id;
	private final String name;
	private final String source;
	private final String target;
	private final boolean defaultRule;
	private final boolean enabled;
	private final Map<String, String> fieldMap;
	private final List<String> plugins;

	public ConvertRuleElement(String id, String name, String source, String target, boolean defaultRule,
			boolean enabled, Map<String, String> fieldMap, List<String> plugins) {
		this.id = id;
		this.name = name;
		this.source = source;
		this.target = target;
		this.defaultRule = defaultRule;
		this.enabled = enabled;
		this.fieldMap = fieldMap;
		this.plugins = plugins;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSourceEntityNumber() {
		return source;
	}

	public String getTargetEntityNumber() {
		return target;
	}

	public boolean isDefault() {
		return defaultRule;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** target field (or "entry.field") to source path (or "entry.path"), in the rule's order */
	public Map<String, String> getFieldMap() {
		return fieldMap;
	}

	public List<String> getPlugins() {
		return plugins;
	}
}
