// Stand-in for the kd.bos host: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	public BillEntityType(String name, String alias) {
		super(name, alias);
	}
}
