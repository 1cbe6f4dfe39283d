// Stand-in for the kd.bos host: a plug-in of a balance model, called after balances are updated.
package kd.bos.biz.balance.model;

public interface IBalanceUpdatePlugin {
	default void afterUpdate(BalanceUpdateArgs args) {
	}
}
