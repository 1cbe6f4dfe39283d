// Stand-in for the kd.bos host: what the event arguments around an operation's transaction hold.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

abstract class OperationEventArgs {
	private final String operationKey;
	private final DynamicObject[] dataEntities;

	OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
