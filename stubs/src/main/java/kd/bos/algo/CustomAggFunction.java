// Stand-in for the kd.bos host: a user-written aggregate for GroupbyDataSet.agg.
package kd.bos.algo;

/** Per group: newAggValue(), then addValue for each non-null value, then getResult. */
public abstract class CustomAggFunction<T> {
    protected CustomAggFunction(String name, DataType resultType) {
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue1, T aggValue2);

    public abstract Object getResult(T aggValue);
}
