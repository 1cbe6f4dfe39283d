// Stand-in for the kd.bos host: a mobile table. When its form is shown it creates its columns (the form's
// metadata "mobtables": {"<key>": ["<column>" or "<column>:<caption>", ...]}), asks its listeners for the
// row supplier, and the view records the rows the supplier returns.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Meta;

public class MobTable extends Control {
	private final List<IBeforeCreateMobTableColumnsListener> columnListeners = new ArrayList<>();
	private final List<MobTablePackageDataHandlerListener> handlerListeners = new ArrayList<>();

	public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
		columnListeners.add(listener);
	}

	public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
		handlerListeners.add(listener);
	}

	/** The host shows the table: columns, column listeners, row supplier; the view records the rows. */
	public void showData() {
		List<MobTableColumn> columns = columns();
		BeforeCreateMobTableColumnsEvent before = new BeforeCreateMobTableColumnsEvent(this, columns);
		for (IBeforeCreateMobTableColumnsListener l : new ArrayList<>(columnListeners)) {
			l.beforeCreateMobTableColumns(before);
		}
		MobTablePackageDataHandlerEvent ask = new MobTablePackageDataHandlerEvent(this);
		for (MobTablePackageDataHandlerListener l : new ArrayList<>(handlerListeners)) {
			l.setMobTablePackageDataHandler(ask);
		}
		if (ask.getMobTablePackageDataHandler() == null) {
			show("mobile table " + getKey() + ": no data handler");
			return;
		}
		MobTableHandleResult result = ask.getMobTablePackageDataHandler().handleData(new MobTablePackageDataHandlerArgs(columns));
		List<MobTableRowData> rows = result.getMobTableRowDataList() == null ? new ArrayList<MobTableRowData>() : result.getMobTableRowDataList();
		StringBuilder sb = new StringBuilder("mobile table " + getKey() + ": " + rows.size() + " row(s)");
		for (MobTableRowData row : rows) {
			sb.append("\n  [").append(row.getIndex()).append(']');
			String sep = " ";
			for (Map.Entry<String, Object> cell : row.getValues().entrySet()) {
				if (cell.getValue() != null) {
					sb.append(sep).append(cell.getKey()).append('=').append(FormRunner.format(cell.getValue()));
					sep = ", ";
				}
			}
		}
		show(sb.toString());
	}

	private List<MobTableColumn> columns() {
		List<MobTableColumn> columns = new ArrayList<>();
		JSONObject def = Meta.raw(getView().getFormShowParameter().getFormId());
		JSONObject tables = def == null ? null : def.getJSONObject("mobtables");
		JSONArray keys = tables == null ? null : tables.getJSONArray(getKey());
		for (int i = 0; keys != null && i < keys.size(); i++) {
			String spec = keys.getString(i);
			int colon = spec.indexOf(':');
			columns.add(colon < 0 ? new MobTableColumn(spec, spec) : new MobTableColumn(spec.substring(0, colon), spec.substring(colon + 1)));
		}
		return columns;
	}
}
