// Stand-in for the kd.bos host: one error or validation message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	String getMessage();

	Object getPkValue();
}
