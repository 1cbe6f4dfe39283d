// Stand-in for the kd.bos host: a text in several languages (one language here); equal when the texts are equal.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {
	private static final long serialVersionUID = 1L;
	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	@Override
	public String getLocaleValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ILocaleString && java.util.Objects.equals(value, ((ILocaleString) o).getLocaleValue());
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
