// Stand-in for the kd.bos host: an enumeration a formula may use (the project only names the type).
package kd.bos.formula.platform.api;

public class BizEnumInfo {
}
