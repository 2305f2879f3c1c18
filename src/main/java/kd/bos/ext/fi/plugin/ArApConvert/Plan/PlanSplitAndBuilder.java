/*
 * Groups a bill's detail rows by the scheme's dimension fields, works out one or more plan rows
 * per group and writes them into planentity. splitAndBuild runs three passes. First it groups the
 * details and sums their amounts. Then it turns each group total into plan rows, either from the
 * payment condition or as a single row. Last it clears planentity and writes the amounts in bill
 * and base currency, correcting the last row to the bill totals. The constructor's field keys let
 * one class serve both AR and AP bills, and an instance keeps no state between calls.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Shared part of ApPlanSplitAndBuilder and ArPlanSplitAndBuilder: rebuilds a bill's "planentity"
 * by a split scheme, writing the plan rows as the conversion plug-ins' own plan writers do.
 */
class PlanSplitAndBuilder {

    private final String billType;
    private final String detailEntryKey;
    private final String detailAmountKey;
    private final String totalKey;
    private final String localTotalKey;
    /**
     * When true, each plan row written gets e_freezestate set to unfreeze.
     */
    private final boolean setFreezeState;
    private final String presentKey;
    private final String priceKey;
    private final String taxPriceKey;
    /**
     * When true, a termsdate computed because the bill had none is written back to the bill.
     */
    private final boolean keepTermsDate;

    PlanSplitAndBuilder(String billType, String detailEntryKey, String detailAmountKey, String totalKey,
                        String localTotalKey, boolean setFreezeState, String presentKey, String priceKey,
                        String taxPriceKey, boolean keepTermsDate) {
        this.billType = billType;
        this.detailEntryKey = detailEntryKey;
        this.detailAmountKey = detailAmountKey;
        this.totalKey = totalKey;
        this.localTotalKey = localTotalKey;
        this.setFreezeState = setFreezeState;
        this.presentKey = presentKey;
        this.priceKey = priceKey;
        this.taxPriceKey = taxPriceKey;
        this.keepTermsDate = keepTermsDate;
    }

    void splitAndBuild(DynamicObject bill, DynamicObject scheme) {
        // The keys are the detail fields to group by; the values are the planentity fields that
        // receive them.
        Map<String, String> dimensionMap = PlanSplitSchemeServiceHelper.getDimensionMapByScheme(scheme);
        // 按维度值分组（基础资料按主键），保持首次出现的顺序；每组记下首行与金额合计
        Map<List<Object>, DynamicObject> groupRows = new LinkedHashMap<>();
        Map<List<Object>, BigDecimal> groupTotals = new LinkedHashMap<>();
        boolean isPriceTotal = bill.getBoolean("ispricetotal");
        for (DynamicObject detail : bill.getDynamicObjectCollection(detailEntryKey)) {
            List<Object> groupKey = new ArrayList<>(dimensionMap.size());
            for (String detailKey : dimensionMap.keySet()) {
                Object value = detail.get(detailKey);
                // Base data is replaced by its primary key, so two details that point at the same
                // record land in one group, because List keys compare element by element. With no
                // dimensions, every detail shares the empty key and forms a single group.
                groupKey.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            if (!groupRows.containsKey(groupKey)) {
                groupRows.put(groupKey, detail);
                // The group is created before the gift check, so a group made only of skipped
                // gifts still yields a plan row with a total of 0.
                groupTotals.put(groupKey, BigDecimal.ZERO);
            }
            // 价税合计录入且单价或含税单价不为0的赠品不计入单据合计，也不计入分组金额
            if (isPriceTotal && detail.getBoolean(presentKey)
                    && (BigDecimal.ZERO.compareTo(detail.getBigDecimal(priceKey)) != 0
                    || BigDecimal.ZERO.compareTo(detail.getBigDecimal(taxPriceKey)) != 0)) {
                continue;
            }
            groupTotals.put(groupKey, groupTotals.get(groupKey).add(detail.getBigDecimal(detailAmountKey)));
        }

        DynamicObject condition = bill.getDynamicObject("paycond");
        FinPlanRowService planRowService = new FinPlanRowService();
        Date baseDate = bill.getDate("termsdate");
        if (baseDate == null) {
            baseDate = planRowService.getTermsDate(bill);
            // 应付单与付款计划计算一致：基准日期回写到单据
            if (keepTermsDate) {
                bill.set("termsdate", baseDate);
            }
        }
        // 单据已有到期日时与 FinPlanRowService.calculatePlanRows 一致：每组一行，到期日取单据的
        Date dueDate = bill.getDate("duedate");
        int amtprecision = bill.getInt("currency.amtprecision");
        List<PlanRow> planRows = new ArrayList<>(10);
        List<DynamicObject> planGroupRows = new ArrayList<>(10);
        for (Map.Entry<List<Object>, DynamicObject> group : groupRows.entrySet()) {
            BigDecimal groupTotal = groupTotals.get(group.getKey());
            List<PlanRow> rows = new ArrayList<>(1);
            if (condition != null && dueDate == null) {
                rows = planRowService.getPlanData(condition, baseDate, groupTotal, amtprecision);
            }
            // When there is no condition, or the service returns no rows, the group gets this
            // single row carrying its whole total.
            if (rows.isEmpty()) {
                PlanRow planRow = new PlanRow();
                planRow.setPlanAmt(groupTotal);
                planRow.setDueDate(dueDate);
                rows.add(planRow);
            }
            for (PlanRow planRow : rows) {
                planRows.add(planRow);
                // planGroupRows runs parallel to planRows, so index i gives the group whose first
                // detail supplies row i's dimension values.
                planGroupRows.add(group.getValue());
            }
        }

        // 以下与转换插件的计划写入一致
        int baseprecision = bill.getInt("basecurrency.amtprecision");
        String quotation = bill.getString("quotation");
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        // 防止汇率为0
        if (rate.compareTo(BigDecimal.ZERO) == 0) {
            // Forcing '0' sends every row to the multiply branch, so nothing divides by zero and
            // the local amounts come out as 0.
            quotation = "0";
        }
        Date planMaxDuedate = null;
        DynamicObject settlementType = bill.getDynamicObject("settlementtype");
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal amtLoc = BigDecimal.ZERO;
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        // Existing plan rows are dropped first; a bill with no details ends with an empty
        // planentity and its duedate untouched.
        planEntries.clear();
        DynamicObjectType dt = ((EntryProp) EntityMetadataCache.getDataEntityType(billType).findProperty("planentity"))
                .getDynamicCollectionItemPropertyType();
        for (int i = 0; i < planRows.size(); i++) {
            DynamicObject planEntry = new DynamicObject(dt);
            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
            BigDecimal planAmtLoc;
            if ("1".equals(quotation)) {
                // For example, a plan amount of 700.00 at rate 7 with base precision 2 gives
                // 100.00 when quotation is '1', and 4900.00 for any other quotation.
                planAmtLoc = planAmt.divide(rate, baseprecision, RoundingMode.HALF_UP);
            } else {
                planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
            }
            amt = amt.add(planAmt);
            amtLoc = amtLoc.add(planAmtLoc);
            // 最后一行补差，使计划合计等于单据的（本位币）合计
            if (i == planRows.size() - 1) {
                BigDecimal total = bill.getBigDecimal(totalKey);
                BigDecimal localTotal = bill.getBigDecimal(localTotalKey);
                if (amt.compareTo(total) != 0) {
                    // For example, a bill total of 100.00 split into three rows of 33.33 sums to
                    // 99.99, so the last row becomes 33.34; the local amount is corrected the same
                    // way.
                    planAmt = planAmt.add(total.subtract(amt));
                }
                if (amtLoc.compareTo(localTotal) != 0) {
                    planAmtLoc = planAmtLoc.add(localTotal.subtract(amtLoc));
                }
            }
            planEntry.set("seq", i + 1);
            planEntry.set("planpricetax", planAmt);
            // The unlocked and unsettled amounts start equal to the plan amount.
            planEntry.set("unplanlockamt", planAmt);
            planEntry.set("unplansettleamt", planAmt);
            planEntry.set("planpricetaxloc", planAmtLoc);
            planEntry.set("unplansettlelocamt", planAmtLoc);
            planEntry.set("planduedate", palnDuedate);
            planEntry.set("plansettletype", settlementType);
            if (setFreezeState) {
                planEntry.set("e_freezestate", "unfreeze");
            }
            // 拆分维度：计划标识取分组的值（基础资料取其本身）
            DynamicObject groupRow = planGroupRows.get(i);
            for (Map.Entry<String, String> dimension : dimensionMap.entrySet()) {
                planEntry.set(dimension.getValue(), groupRow.get(dimension.getKey()));
            }
            // A null first date is replaced by the next non-null date and later nulls are skipped,
            // so the result is the latest non-null due date, or null if there is none.
            if (planMaxDuedate == null) {
                planMaxDuedate = palnDuedate;
            } else if (palnDuedate != null) {
                planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
            }
            planEntries.add(planEntry);
        }
        // 到期日取计划行最大的日期，单据没值时赋值
        if (planMaxDuedate != null && bill.getDate("duedate") == null) {
            bill.set("duedate", planMaxDuedate);
        }
    }
}
