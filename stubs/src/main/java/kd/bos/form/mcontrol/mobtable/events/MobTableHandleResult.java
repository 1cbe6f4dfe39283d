// Stand-in for the kd.bos host: the rows (and display format) a row supplier returns to its mobile table.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {
	private List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

	public List<MobTableRowData> getMobTableRowDataList() {
		return mobTableRowDataList;
	}

	public void setMobTableRowDataList(List<MobTableRowData> mobTableRowDataList) {
		this.mobTableRowDataList = mobTableRowDataList;
	}

	/** The stand-in's table shows its columns by key, so the format is not kept. */
	public void setFmtInfo(Map<String, Object> fmtInfo) {
	}
}
