// Stand-in for the kd.bos host: a grid (entry grid, list) whose cells can be styled.
package kd.bos.form.control;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.report.CellStyle;

public class AbstractGrid extends Control {

	public void setCellStyle(List<CellStyle> styles) {
		for (CellStyle style : styles) {
			show("cell style " + getKey() + ": " + describe(style));
		}
	}

	/** The style's set fields, e.g. {backColor=#fb2323, fieldKey=yrpg_price, row=2}. */
	static String describe(Object bean) {
		Map<String, Object> values = new TreeMap<>();
		for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				try {
					f.setAccessible(true);
					Object v = f.get(bean);
					if (v != null) {
						values.put(f.getName(), v);
					}
				} catch (IllegalAccessException e) {
					// not shown
				}
			}
		}
		return values.toString();
	}
}
