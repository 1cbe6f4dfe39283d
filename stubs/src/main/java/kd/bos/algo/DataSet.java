// Stand-in for the kd.bos host: DataSet, rows in memory read through a cursor.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows with named fields (names match without regard to case). Reading rows through
 * iterator()/next()/forEach consumes them; isEmpty() and hasNext() do not; every other operation
 * works on the rows not yet read and leaves this set as it is. copy() gives an independent set.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    Iterator<Row> iterator();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    DataSet copy();

    /** Items "expr [as] alias", given one by one or comma-separated in one string. */
    DataSet select(String... fields);

    DataSet filter(String expr);

    DataSet where(String expr);

    DataSet addField(String expr, String name);

    DataSet addNullField(String... names);

    GroupbyDataSet groupBy(String... keys);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    JoinDataSet fullJoin(DataSet other);

    /** Rows of other appended by position; both sets must have the same number of fields. */
    DataSet union(DataSet other);

    /** Items "field [asc|desc] [collate zh_cn]"; nulls sort first. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    /** Writes the rows to standard error for tracing, without consuming them. */
    void print(boolean withMeta);

    void close();
}
