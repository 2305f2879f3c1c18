/*
 * Mutable holder for one plan row's amount and due date, both null until set; PlanSplitAndBuilder
 * collects these before writing planentity rows.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 计划行：计划金额与到期日
 */
public class PlanRow {

    private BigDecimal planAmt;

    private Date dueDate;

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }
}
