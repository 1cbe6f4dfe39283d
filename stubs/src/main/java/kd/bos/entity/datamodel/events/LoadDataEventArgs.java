// Stand-in for the kd.bos host: an existing record was loaded into the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final DynamicObject dataEntity;

	public LoadDataEventArgs(Object source, DynamicObject dataEntity) {
		super(source);
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
