// Stand-in for the kd.bos host: named options passed to an operation (the stand-in's operations read none).
package kd.bos.dataentity;

public class OperateOption {
	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
	}
}
