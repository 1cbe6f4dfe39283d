// Stand-in for the kd.bos host: constants of the write-back rule forms (the project uses none).
package kd.bos.designer.botp.common;

public interface WBRuleFormConst {
}
