// Stand-in for the kd.bos host: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	IDataEntityType getParent();
}
