// Stand-in for the kd.bos host: answers a mobile table's request for its row supplier.
package kd.bos.form.mcontrol.mobtable.events;

public interface MobTablePackageDataHandlerListener {
	void setMobTablePackageDataHandler(MobTablePackageDataHandlerEvent event);
}
