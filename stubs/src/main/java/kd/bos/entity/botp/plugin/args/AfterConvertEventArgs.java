// Stand-in for the kd.bos host: raised after the field map filled the target bills.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
	private final ExtendedDataEntitySet targetExtDataEntitySet;
	private final Map<String, DynamicProperty> fldProperties;

	public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
		this.fldProperties = fldProperties;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}

	/** source field key to its property; the property reads the value from a "ConvertSource" row */
	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}
}
