// Stand-in for the kd.bos host: given SQL, run against the store (see kd.bos.standin.SqlRunner).
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.SqlRunner;

public class DB {
	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		SqlRunner.execute(sql, params);
		return true;
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return SqlRunner.query(sql, params);
	}
}
