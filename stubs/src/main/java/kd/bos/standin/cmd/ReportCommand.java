// Stand-in for the kd.bos host: the launcher command `report <formId> [filter] [key=value ...] [action ...]` opens the report
// form with its plug-ins, sets the filter fields (key=value, as set: does), runs the query (the action "query";
// run once before the other actions when none is given; leading head: actions come first) and performs the
// actions (see FormRunner). The action head:<column>,<compareType>,<value>[,<value>...] sets a column header
// filter for the next query (several values give a list; compare types as FilterItemInfo; "head:" clears).
//
// A report form's metadata (kind "report"): "fields" the filter fields, "plugins" the form plug-ins,
// "dataPlugin" the list-data plug-in class, "columns" the column layout: a column is "key", "key:caption" or
// {"key": ..., "caption": ...}, a group {"caption": ..., "children": [...]}. Without "columns"
// the rows' fields are the columns.
//
// The query: filter from the form's fields (base data as objects, multi base data as a collection of the
// referenced objects, null when empty) -> verifyQuery (false stops) -> beforeQuery -> the list-data plug-in's
// query and getColumns -> rows into the report list (reportlistap) -> afterQuery -> setSortAndFilter and
// setMergeColums; the view shows the columns and the rows.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.FormModel;
import kd.bos.standin.FormRunner;
import kd.bos.standin.FormView;
import kd.bos.standin.MemDataSet;
import kd.bos.standin.Meta;

public class ReportCommand implements Command {
	static {
		FormRunner.ACTIONS.put("query", (runner, arg) -> query(runner.current()));
		FormRunner.ACTIONS.put("head", (runner, arg) -> head(runner.current(), arg));
	}

	public void run(List<String> args, PrintStream out) throws Exception {
		String formId = args.get(0);
		List<String> filters = new ArrayList<>();
		List<String> actions = new ArrayList<>();
		for (String a : args.subList(1, args.size())) {
			if ("filter".equals(a)) {
				continue;
			}
			int eq = a.indexOf('=');
			int colon = a.indexOf(':');
			if (eq > 0 && (colon < 0 || colon > eq)) {
				filters.add(a);
			} else {
				actions.add(a);
			}
		}
		if (!actions.contains("query")) {
			int i = 0;
			while (i < actions.size() && actions.get(i).startsWith("head:")) {
				i++;
			}
			actions.add(i, "query");
		}
		out.println("== report " + formId + (filters.isEmpty() ? "" : " " + filters));
		FormRunner runner = new FormRunner(out);
		runner.open(formId, Collections.<String, Object>emptyMap());
		for (String f : filters) {
			runner.act("set:" + f);
		}
		for (String action : actions) {
			runner.act(action);
		}
	}

	private static void head(FormView v, String arg) {
		ReportList list = v.getControl("reportlistap");
		if (arg.isEmpty()) {
			list.getHeadFilterItems().clear();
			return;
		}
		String[] parts = arg.split(",");
		List<String> values = new ArrayList<>(Arrays.asList(parts).subList(2, parts.length));
		list.getHeadFilterItems().add(new FilterItemInfo(parts[0], values.size() == 1 ? values.get(0) : values, parts[1]));
	}

	/** Runs the report query of the form in front. */
	public static void query(FormView v) {
		JSONObject def = Meta.raw(v.getFormId());
		ReportQueryParam param = new ReportQueryParam();
		param.setFilter(filter(v.model()));
		ReportList list = v.getControl("reportlistap");
		for (FilterItemInfo item : list.getHeadFilterItems()) {
			param.getFilter().addTableHeadFilterItem(item);
		}
		List<AbstractReportFormPlugin> plugins = new ArrayList<>();
		for (AbstractFormPlugin p : v.plugins()) {
			if (p instanceof AbstractReportFormPlugin) {
				plugins.add((AbstractReportFormPlugin) p);
			}
		}
		for (AbstractReportFormPlugin p : plugins) {
			if (!p.verifyQuery(param)) {
				v.show("query stopped by " + p.getClass().getSimpleName());
				return;
			}
		}
		for (AbstractReportFormPlugin p : plugins) {
			p.beforeQuery(param);
		}
		String dataPlugin = def.getString("dataPlugin");
		if (dataPlugin == null) {
			throw new IllegalStateException("report " + v.getFormId() + " has no dataPlugin in its metadata");
		}
		List<AbstractReportColumn> columns;
		DataSet ds;
		try {
			AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(dataPlugin).getDeclaredConstructor().newInstance();
			data.setQueryParam(param);
			ds = data.query(param, null);
			columns = data.getColumns(columns(def.getJSONArray("columns")));
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
		List<String> names = new ArrayList<>();
		list.getReportModel().getRows().clear();
		if (ds != null) {
			String[] fields = ((MemDataSet) ds).fieldNames();
			DynamicObjectType type = new DynamicObjectType(v.getFormId() + "_row");
			for (String f : fields) {
				type.addProperty(new DynamicProperty(f, "any"));
			}
			for (Row r : ds) {
				DynamicObject o = new DynamicObject(type);
				for (String f : fields) {
					o.set(f, r.get(f));
				}
				list.getReportModel().getRows().add(o);
			}
			Collections.addAll(names, fields);
		}
		if (columns.isEmpty()) {
			for (String f : names) {
				columns.add(new ReportColumn(f, f));
			}
		}
		for (AbstractReportFormPlugin p : plugins) {
			p.afterQuery(param);
		}
		List<ReportColumn> leaves = new ArrayList<>();
		StringBuilder sb = new StringBuilder("report columns:");
		describe(columns, "\n  ", sb, leaves);
		List<SortAndFilterEvent> events = new ArrayList<>();
		for (ReportColumn c : leaves) {
			events.add(new SortAndFilterEvent(c.getFieldKey()));
		}
		List<String> merge = new ArrayList<>();
		for (AbstractReportFormPlugin p : plugins) {
			p.setSortAndFilter(events);
			p.setMergeColums(merge);
		}
		List<String> sort = new ArrayList<>();
		List<String> filterable = new ArrayList<>();
		for (SortAndFilterEvent e : events) {
			if (e.isSort()) {
				sort.add(e.getColumnName());
			}
			if (e.isFilter()) {
				filterable.add(e.getColumnName());
			}
		}
		sb.append("\nsortable ").append(sort).append(", filterable ").append(filterable).append(", merged ").append(merge);
		List<DynamicObject> rows = list.getReportModel().getRows();
		sb.append("\nreport rows: ").append(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			sb.append("\n  ").append(i + 1).append(':');
			String sep = " ";
			for (ReportColumn c : leaves) {
				Object value = rows.get(i).containsProperty(c.getFieldKey()) ? rows.get(i).get(c.getFieldKey()) : null;
				if (value != null) {
					sb.append(sep).append(c.getFieldKey()).append('=').append(FormRunner.format(value));
					sep = ", ";
				}
			}
		}
		List<String> missing = new ArrayList<>();
		for (ReportColumn c : leaves) {
			if (!containsIgnoreCase(names, c.getFieldKey())) {
				missing.add(c.getFieldKey());
			}
		}
		if (!missing.isEmpty()) {
			sb.append("\ncolumns the rows do not have: ").append(missing);
		}
		v.show(sb.toString());
	}

	/** The filter panel's values as the host gives them to the query. */
	private static FilterInfo filter(FormModel model) {
		FilterInfo filter = new FilterInfo();
		for (IDataEntityProperty p : model.getType().getProperties()) {
			if ("id".equals(p.getName()) || p instanceof EntryProp) {
				continue;
			}
			Object value = model.getValue(p.getName());
			if (p instanceof MulBasedataProp) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				DynamicObjectCollection objs = null;
				for (int i = 0; rows != null && i < rows.size(); i++) {
					objs = objs == null ? new DynamicObjectCollection() : objs;
					objs.add(rows.get(i).getDynamicObject("fbasedataid"));
				}
				value = objs;
			}
			filter.addFilterItem(p.getName(), value);
		}
		return filter;
	}

	private static List<AbstractReportColumn> columns(JSONArray specs) {
		List<AbstractReportColumn> columns = new ArrayList<>();
		for (int i = 0; specs != null && i < specs.size(); i++) {
			Object spec = specs.get(i);
			if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("children")) {
				JSONObject g = (JSONObject) spec;
				ReportColumnGroup group = new ReportColumnGroup(g.getString("caption"));
				group.getChildren().addAll(columns(g.getJSONArray("children")));
				columns.add(group);
			} else if (spec instanceof JSONObject) {
				JSONObject c = (JSONObject) spec;
				String key = c.getString("key");
				columns.add(new ReportColumn(key, c.getString("caption") == null ? key : c.getString("caption")));
			} else {
				String s = String.valueOf(spec);
				int colon = s.indexOf(':');
				columns.add(colon < 0 ? new ReportColumn(s, s) : new ReportColumn(s.substring(0, colon), s.substring(colon + 1)));
			}
		}
		return columns;
	}

	private static void describe(List<AbstractReportColumn> columns, String indent, StringBuilder sb, List<ReportColumn> leaves) {
		for (AbstractReportColumn c : columns) {
			LocaleString caption = c.getCaption();
			if (c instanceof ReportColumnGroup) {
				sb.append(indent).append(caption);
				describe(((ReportColumnGroup) c).getChildren(), indent + "  ", sb, leaves);
			} else {
				ReportColumn rc = (ReportColumn) c;
				sb.append(indent).append(rc.getFieldKey()).append(" (").append(caption).append(')');
				leaves.add(rc);
			}
		}
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
