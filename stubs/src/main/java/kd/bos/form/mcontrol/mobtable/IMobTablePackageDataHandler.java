// Stand-in for the kd.bos host: supplies the rows of a mobile table when it is shown.
package kd.bos.form.mcontrol.mobtable;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

public interface IMobTablePackageDataHandler {
	MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args);
}
