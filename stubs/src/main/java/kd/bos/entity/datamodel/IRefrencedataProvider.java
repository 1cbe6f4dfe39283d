// Stand-in for the kd.bos host: fills the referenced base data of loaded data objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
	void fillReferenceData(Object[] objs, IDataEntityType dType);
}
