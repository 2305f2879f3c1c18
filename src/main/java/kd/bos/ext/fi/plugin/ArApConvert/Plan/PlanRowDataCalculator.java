package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按收付款条件的分录（比例、天数）计算计划数据
 */
public class PlanRowDataCalculator {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * One map per row of the condition's "entry": "amount" is the row's share of the total at the
     * given precision (the last row takes what is left), "date" is the basic date plus the row's
     * days (null without a basic date). A condition with no rows gives an empty list.
     */
    public List<Map<String, Object>> getPayPlanData(DynamicObject condition, Date basicDate, BigDecimal totalAmount, int precision) {
        List<Map<String, Object>> planData = new ArrayList<>(10);
        DynamicObject conditionData = BusinessDataServiceHelper.loadSingle(condition.getPkValue(),
                condition.getDataEntityType().getName());
        if (conditionData == null) {
            return planData;
        }
        DynamicObjectCollection entries = conditionData.getDynamicObjectCollection("entry");
        BigDecimal allotted = BigDecimal.ZERO;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            BigDecimal amount;
            if (i == entries.size() - 1) {
                amount = totalAmount.subtract(allotted);
            } else {
                amount = totalAmount.multiply(entry.getBigDecimal("rate")).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                allotted = allotted.add(amount);
            }
            Date date = null;
            if (basicDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(basicDate);
                calendar.add(Calendar.DAY_OF_MONTH, entry.getInt("days"));
                date = calendar.getTime();
            }
            Map<String, Object> rowData = new HashMap<>(2);
            rowData.put("amount", amount);
            rowData.put("date", date);
            planData.add(rowData);
        }
        return planData;
    }
}
