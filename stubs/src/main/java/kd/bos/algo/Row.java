// Stand-in for the kd.bos host: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Field values by name (any case); the typed getters convert and give null for null. */
public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Double getDouble(String field);
}
