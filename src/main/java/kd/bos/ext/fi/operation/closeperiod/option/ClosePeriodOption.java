/*
 * Reads the reach period id from an operation option's variables and maps a missing or blank value
 * to 0.
 */
package kd.bos.ext.fi.operation.closeperiod.option;

import kd.bos.dataentity.OperateOption;
import kd.bos.util.StringUtils;

/**
 * 结账操作选项
 *
 */
public class ClosePeriodOption {
    /**
     * 结账监控所选期间的选项变量
     */
    public static final String REACH_PERIOD_ID = "reachperiodid";

    private ClosePeriodOption() {
    }

    /**
     * @return 结账监控所选期间id，未传或为空时为0
     */
    public static long getReachPeriodId(OperateOption option) {
        if (!option.containsVariable(REACH_PERIOD_ID)) {
            return 0L;
        }
        String value = option.getVariableValue(REACH_PERIOD_ID);
        // Surrounding spaces are trimmed, so ' 42 ' gives 42; non-numeric text makes
        // Long.parseLong throw NumberFormatException.
        return StringUtils.isBlank(value) ? 0L : Long.parseLong(value.trim());
    }
}
