// Stand-in for the kd.bos host: the filter of a report query (filter panel items and column header filters).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Filter panel items: a base data value is a DynamicObject of the referenced entity, a multi base
 * data value a DynamicObjectCollection of such objects, other values plain (Date, String, Boolean,
 * BigDecimal, ...). Column header filters are FilterItemInfo rows; getHeadFilters gives them as
 * QFilters. Item names match without regard to case.
 */
public class FilterInfo {
	private final List<FilterItemInfo> filterItems = new ArrayList<>();
	private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

	public void addFilterItem(String propName, Object value) {
		addFilterItem(propName, value, "=");
	}

	/** Adds the item, or replaces the value of an item of that name. */
	public void addFilterItem(String propName, Object value, String compareType) {
		FilterItemInfo item = getFilterItem(propName);
		if (item == null) {
			filterItems.add(new FilterItemInfo(propName, value, compareType));
		} else {
			item.setValue(value);
			item.setCompareType(compareType);
		}
	}

	public FilterItemInfo getFilterItem(String propName) {
		for (FilterItemInfo item : filterItems) {
			if (item.getPropName().equalsIgnoreCase(propName)) {
				return item;
			}
		}
		return null;
	}

	public Object getValue(String propName) {
		FilterItemInfo item = getFilterItem(propName);
		return item == null ? null : item.getValue();
	}

	public DynamicObject getDynamicObject(String propName) {
		return (DynamicObject) getValue(propName);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String propName) {
		return (DynamicObjectCollection) getValue(propName);
	}

	public Date getDate(String propName) {
		return (Date) getValue(propName);
	}

	public boolean getBoolean(String propName) {
		Object value = getValue(propName);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	public void addTableHeadFilterItem(FilterItemInfo item) {
		tableHeadFilterItems.add(item);
	}

	public List<FilterItemInfo> getTableHeadFilterItems() {
		return tableHeadFilterItems;
	}

	/** The column header filters as QFilters, one per header filter item. */
	public List<QFilter> getHeadFilters() {
		List<QFilter> filters = new ArrayList<>();
		for (FilterItemInfo item : tableHeadFilterItems) {
			String prop = item.getPropName();
			Object value = item.getValue();
			String type = item.getCompareType() == null ? "=" : item.getCompareType();
			switch (type) {
				case "LIKE":
					filters.add(new QFilter(prop, "like", "%" + value + "%"));
					break;
				case "lIKE":
					filters.add(new QFilter(prop, "like", value + "%"));
					break;
				case "like":
					filters.add(new QFilter(prop, "like", "%" + value));
					break;
				case "<>":
					filters.add(new QFilter(prop, "!=", value));
					break;
				case "ISNULL":
					filters.add(new QFilter(prop, "is null", null));
					break;
				case "NOTISNULL":
					filters.add(new QFilter(prop, "is not null", null));
					break;
				default:
					if (value instanceof Collection && "=".equals(type)) {
						type = "in";
					}
					filters.add(new QFilter(prop, type, value));
			}
		}
		return filters;
	}
}
