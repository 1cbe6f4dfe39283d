// Stand-in for the kd.bos host: a mobile table asks its listeners for the row supplier to use.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.IMobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private IMobTablePackageDataHandler mobTablePackageDataHandler;

	public MobTablePackageDataHandlerEvent(Object source) {
		super(source);
	}

	public IMobTablePackageDataHandler getMobTablePackageDataHandler() {
		return mobTablePackageDataHandler;
	}

	public void setMobTablePackageDataHandler(IMobTablePackageDataHandler mobTablePackageDataHandler) {
		this.mobTablePackageDataHandler = mobTablePackageDataHandler;
	}
}
