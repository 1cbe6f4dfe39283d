// Stand-in for the kd.bos host: an enumeration a formula may use (its name, alias and value captions).
package kd.bos.formula.platform.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class BizEnumInfo {
	private String name;
	private String alias;
	private Map<String, String> items = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Map<String, String> getItems() {
		return items;
	}

	public void setItems(Map<String, String> items) {
		this.items = items;
	}
}
