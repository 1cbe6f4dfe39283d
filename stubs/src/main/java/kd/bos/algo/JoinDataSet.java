// Stand-in for the kd.bos host: a join being built between two DataSets.
package kd.bos.algo;

/** Keys are added with on(left, right); a join without keys pairs every row with every row. */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    /** Items "expr [alias]" read from the left row first, then the right one. */
    JoinDataSet select(String... fields);

    /** Left items read from the left row, right items from the right row. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
