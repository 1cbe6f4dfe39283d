// Stand-in for the kd.bos host: turns a FilterCondition into a QFilter on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Values;

/**
 * The rows become one expression, e.g. "billstatus = ? and (yrpg_org.number in (?, ?) or
 * yrpg_qty > ?)", given to QFilter.of with the values as parameters. Values are converted to the
 * type of the field where the entity's metadata gives it (a bare base data field compares its id).
 */
public class FilterBuilder {
	private final MainEntityType entityType;
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	/** Builds the filter; the flag is not used by the stand-in. */
	public void buildFilter(boolean flag) {
		qFilter = null;
		if (condition == null || condition.getFilterRows() == null || condition.getFilterRows().isEmpty()) {
			return;
		}
		StringBuilder expr = new StringBuilder();
		List<Object> params = new ArrayList<>();
		boolean first = true;
		for (FilterCondition.FilterRow row : condition.getFilterRows()) {
			if (!first) {
				expr.append("or".equalsIgnoreCase(trim(row.getLogic())) ? " or " : " and ");
			}
			first = false;
			expr.append(trim(row.getLeftBracket()));
			appendCondition(expr, params, row);
			expr.append(trim(row.getRightBracket()));
		}
		qFilter = QFilter.of(expr.toString(), params.toArray());
	}

	/** The built filter, or null when the condition has no rows. */
	public QFilter getQFilter() {
		return qFilter;
	}

	private void appendCondition(StringBuilder expr, List<Object> params, FilterCondition.FilterRow row) {
		String field = row.getFieldName();
		String op = trim(row.getCompareType()).toLowerCase().replaceAll("\\s+", " ");
		List<Object> values = row.getValue();
		Object first = values.isEmpty() ? null : convert(field, values.get(0));
		switch (op) {
			case "=":
			case "!=":
			case ">":
			case ">=":
			case "<":
			case "<=":
				expr.append(field).append(' ').append(op).append(" ?");
				params.add(first);
				break;
			case "<>":
				expr.append(field).append(" != ?");
				params.add(first);
				break;
			case "in":
			case "not in":
				if (values.isEmpty()) {
					expr.append("in".equals(op) ? "1 = 0" : "1 = 1");
					break;
				}
				expr.append("in".equals(op) ? "" : "not (").append(field).append(" in (");
				for (int i = 0; i < values.size(); i++) {
					expr.append(i == 0 ? "?" : ", ?");
					params.add(convert(field, values.get(i)));
				}
				expr.append("in".equals(op) ? ")" : "))");
				break;
			case "like":
			case "not like":
			case "llike":
			case "rlike":
				String text = first == null ? "" : first.toString();
				if ("llike".equals(op)) {
					text = text + "%";
				} else if ("rlike".equals(op)) {
					text = "%" + text;
				} else if (!text.contains("%")) {
					text = "%" + text + "%";
				}
				expr.append("not like".equals(op) ? "not (" : "").append(field).append(" like ?")
						.append("not like".equals(op) ? ")" : "");
				params.add(text);
				break;
			case "is null":
			case "is not null":
				expr.append(field).append(' ').append(op);
				break;
			default:
				throw new IllegalArgumentException("unknown compareType '" + row.getCompareType() + "' on " + field);
		}
	}

	/** A value converted to the type of the field the path ends on (a bare base data field: its id). */
	private Object convert(String path, Object value) {
		if (value == null) {
			return null;
		}
		String[] parts = path.split("\\.");
		IDataEntityProperty prop = findProperty(parts);
		if (parts.length > 1 && "id".equalsIgnoreCase(parts[parts.length - 1])) {
			return Values.toLong(value);
		}
		if (prop instanceof BasedataProp) {
			return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : Values.toLong(value);
		}
		if (prop instanceof DynamicProperty && !"any".equals(((DynamicProperty) prop).getKind())) {
			return ((DynamicProperty) prop).convert(value);
		}
		if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
			return Values.parseDate((String) value);
		}
		return value;
	}

	/** The property the path ends on, through entries and base data; null if not found. */
	private IDataEntityProperty findProperty(String[] parts) {
		if (entityType == null) {
			return null;
		}
		if (parts.length == 1) {
			return entityType.findProperty(parts[0]);
		}
		DynamicObjectType type = entityType;
		for (int i = 0; i < parts.length; i++) {
			IDataEntityProperty prop = type.getProperty(parts[i]);
			if (i == parts.length - 1 || prop == null) {
				return prop;
			}
			if (prop instanceof EntryProp) {
				type = ((EntryProp) prop).getItemType();
			} else if (prop instanceof BasedataProp) {
				type = ((BasedataProp) prop).getComplexType();
			} else {
				return null;
			}
		}
		return null;
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}
}
