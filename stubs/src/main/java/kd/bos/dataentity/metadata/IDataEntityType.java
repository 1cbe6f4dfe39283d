// Stand-in for the kd.bos host: the type of a data entity (its name).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();
}
