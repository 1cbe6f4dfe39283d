// Stand-in for the kd.bos host: the type of a data entity (its name and properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	DataEntityPropertyCollection getProperties();
}
