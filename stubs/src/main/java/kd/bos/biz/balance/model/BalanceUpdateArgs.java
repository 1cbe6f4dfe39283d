// Stand-in for the kd.bos host: the balance rows an update touched.
package kd.bos.biz.balance.model;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceUpdateArgs {
	private final String balanceEntity;
	private final List<Long> updatedIds;

	public BalanceUpdateArgs(String balanceEntity, List<Long> updatedIds) {
		this.balanceEntity = balanceEntity;
		this.updatedIds = updatedIds;
	}

	/** The updated balance rows with the given fields (references as ids). */
	public DataSet getBalData4NegativeCheck(String[] fields) {
		return QueryServiceHelper.queryDataSet(getClass().getName(), balanceEntity, String.join(",", fields),
				new QFilter[] { new QFilter("id", "in", updatedIds) }, "id");
	}
}
