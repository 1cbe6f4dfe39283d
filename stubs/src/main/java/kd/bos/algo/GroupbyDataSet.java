// Stand-in for the kd.bos host: a grouping being built on a DataSet.
package kd.bos.algo;

/**
 * finish() gives one row per distinct key (null keys group together; no keys: one row for all
 * rows, none for no rows): the keys, then each aggregate in the order asked, named by its field or
 * alias. Aggregates skip nulls; sum/avg/max of only nulls is null.
 */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet avg(String field);

    GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias);

    DataSet finish();
}
