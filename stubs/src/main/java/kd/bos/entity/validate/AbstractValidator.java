// Stand-in for the kd.bos host: an operation validator; errors it adds stop the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Each added error records the primary key value of that entity's DynamicObject.
 */
public abstract class AbstractValidator {
	private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private final List<IOperateInfo> errors = new ArrayList<>();

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), message));
	}

	public List<IOperateInfo> getErrors() {
		return errors;
	}
}
