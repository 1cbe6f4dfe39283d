// Stand-in for the kd.bos host: a user-written aggregate for GroupbyDataSet.agg.
package kd.bos.algo;

/** Per group: newAggValue(), then addValue for each non-null value, then getResult. */
public abstract class CustomAggFunction<T> {
    private final String name;

    protected CustomAggFunction(String name, DataType resultType) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue1, T aggValue2);

    public abstract Object getResult(T aggValue);
}
