/*
 * Defines a "group_concat" aggregate that joins values into one comma-separated string, using a
 * StringBuilder as the running value. The aggregation calls addValue for each value, merges
 * partial results with combineAggValue, and turns the builder into the final string with
 * getResult.
 */
package yrpg.slm.exp.plugin.other;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

public class GroupConcatFunction extends CustomAggFunction<StringBuilder> {
    public GroupConcatFunction() {
        super("group_concat", DataType.StringType); // 返回的类型为 DataType.StringType
    }

    @Override
    public StringBuilder newAggValue() {
        // 初始一个 StringBuilder 对象
        return new StringBuilder();
    }

    @Override
    public StringBuilder addValue(StringBuilder aggValue, Object value) {
        // 拼接
        if (aggValue.length() == 0) {
            // The first value goes in without a separator. Adding a, b and c gives "a,b,c". A null
            // value is appended as "null".
            aggValue.append(value);
        } else {
            aggValue.append(",").append(value);
        }
        return aggValue;
    }

    @Override
    public StringBuilder combineAggValue(StringBuilder aggValue1, StringBuilder aggValue2) {
        // 组合两个对象
        if (aggValue1.length() > 0 && aggValue2.length() > 0) {
            aggValue1.append(",");
        }
        return aggValue1.append(aggValue2);
    }

    @Override
    public Object getResult(StringBuilder aggValue) {
        // 转为字符串形式
        return aggValue.toString();
    }
}
