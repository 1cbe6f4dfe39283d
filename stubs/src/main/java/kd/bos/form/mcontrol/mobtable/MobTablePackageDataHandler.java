// Stand-in for the kd.bos host: base of a mobile table's row supplier; getFmtInfo gives the columns' display format.
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public abstract class MobTablePackageDataHandler implements IMobTablePackageDataHandler {
	/** Column key -> caption, the columns' display format (for MobTableHandleResult.setFmtInfo). */
	public Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args) {
		Map<String, Object> fmt = new LinkedHashMap<>();
		for (MobTableColumn column : args.getMobTableColumns()) {
			fmt.put(column.getKey(), column.getCaption());
		}
		return fmt;
	}
}
