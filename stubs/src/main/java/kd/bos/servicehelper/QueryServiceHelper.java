// Stand-in for the kd.bos host: queries over the store, giving rows (not whole objects); see kd.bos.standin.Query.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemDataSet;
import kd.bos.standin.Query;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return Query.collection(entityName, selectFields, filters, null, 0);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return Query.collection(entityName, selectFields, filters, orderBy, 0);
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return query(entityName, selectFields, filters, orderBy);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Query.collection(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Query.ids(entityName, filters, null, 1).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
		Query.Result r = Query.select(entityName, selectFields, filters, orderBy, top);
		return new MemDataSet(r.names, r.rows);
	}
}
