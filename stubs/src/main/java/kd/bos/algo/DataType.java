// Stand-in for the kd.bos host: kinds of DataSet field values.
package kd.bos.algo;

public final class DataType {
    public static final DataType StringType = new DataType();

    private DataType() {
    }
}
