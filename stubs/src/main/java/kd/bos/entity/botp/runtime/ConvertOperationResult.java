// Stand-in for the kd.bos host: the outcome of a conversion: one report per source bill, the
// target bills it built and, when they were saved, their ids.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
	private boolean success = true;
	private String message = "";
	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targets = new ArrayList<>();
	private final Set<Object> targetBillIds = new LinkedHashSet<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message == null ? "" : message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	/** the target bills built by the conversion (saved or not) */
	public List<DynamicObject> getTargets() {
		return targets;
	}

	/** ids of the target bills that were saved */
	public Set<Object> getTargetBillIds() {
		return targetBillIds;
	}

	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
		List<DynamicObject> list = new ArrayList<>(targets);
		if (provider != null && !list.isEmpty()) {
			provider.fillReferenceData(list.toArray(), targetType);
		}
		return list;
	}
}
