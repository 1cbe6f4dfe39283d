// Stand-in for the kd.bos host: how a conversion was started.
package kd.bos.entity.botp;

public enum ConvertOpType {
	Push
}
