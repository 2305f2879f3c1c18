/*
 * Builds payment plan rows (an amount and a due date each) for receivable and payable financial
 * bills from the bill's payment condition. calculatePlanRows falls back to one row holding the
 * whole amount and the bill's due date in four cases: business bills, bills with no condition,
 * bills that already have a due date, and a calculator that yields no rows. Otherwise getBasicDate
 * supplies the base date. It maps the condition's calculate time through ConditionSetting to a
 * bill type and date field, then reads that date from the direct source bills or from upstream
 * bills found by the BOTP tracker. getSupportedCalculateType lists the aliases a bill may use by
 * walking its source chain. conditionCache holds each condition's calculate time for the life of
 * one service instance.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 财务单据计划行获取类
 */
public class FinPlanRowService {

    /**
     * 付款条件缓存
     */
    private final Map<Long, String> conditionCache = new HashMap<>(2);

    /**
     * 获取财务单据计划行
     *
     * @param bill 当前财务单据
     * @return 返回计划行
     */
    @Deprecated
    public List<PlanRow> calculatePlanRows(DynamicObject bill) {
        // Same steps as the overload below, except that it derives the base date itself through
        // getBasicDate.
        String entityKey = bill.getDataEntityType().getName();
        if("ar_busbill".equals(entityKey) || "ap_busbill".equals(entityKey)){
            return createDefaultPlanRows(bill);
        }
        // A due date already on the bill wins over the condition, so such a bill keeps a single
        // row with that date.
        if(getCondition(bill) == null || bill.getDate("duedate") !=null){
            return createDefaultPlanRows(bill);
        }
        Date basicDate = getBasicDate(bill);
        // Two decimals is the default when the bill has no currency; otherwise the currency's
        // amount precision is used.
        int precision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if(!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        List<PlanRow> planRows = getPlanData(getCondition(bill), basicDate,
                getAmount(bill), precision);
        if(planRows.isEmpty()){
            planRows = createDefaultPlanRows(bill);
        }
        return planRows;
    }
    /**
     * The caller supplies the base date; getTermsDate gives the one derived from the bill.
     */
    public List<PlanRow> calculatePlanRows(DynamicObject bill,Date termsDate) {
        String entityKey = bill.getDataEntityType().getName();
        if("ar_busbill".equals(entityKey) || "ap_busbill".equals(entityKey)){
            return createDefaultPlanRows(bill);
        }
        if(getCondition(bill) == null || bill.getDate("duedate") !=null){
            return createDefaultPlanRows(bill);
        }
        int precision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if(!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        List<PlanRow> planRows = getPlanData(getCondition(bill), termsDate,
                getAmount(bill), precision);
        // An empty result falls back to the default single row. This includes the case where the
        // calculator returns null.
        if(planRows.isEmpty()){
            planRows = createDefaultPlanRows(bill);
        }
        return planRows;
    }
    public  Date getTermsDate(DynamicObject bill){
        return getBasicDate(bill);
    }
    /**
     * Resolution order: with no condition, the due date is used. When the calculate time maps to
     * no setting, or to this bill's own type, or the bill has no source type, the business date is
     * used. Otherwise the date comes from the direct source or the traced upstream bills, with the
     * business date as the last fallback.
     */
    public Date getBasicDate(DynamicObject bill){
        String arapBillKey =bill.getDataEntityType().getName();
        DynamicObject payCondition = getCondition(bill);
        if(payCondition==null){
            return getDueDate(bill);
        }
        ConditionSetting setting = getCaculateDateSetting(payCondition);
        if(setting==null){
            return getBizDate(bill);
        }
        String sourceBillType = getSourceBillType(bill);
        if(arapBillKey.equals(setting.getEntityKey()) || ObjectUtils.isEmpty(sourceBillType))
        {
            return getBizDate(bill);
        }else{
            // One id is taken per entry row, and duplicate ids collapse in the set.
            Set<Long> sourceBillIds = getSourceBillIds(bill);
            if(sourceBillType.equals(setting.getEntityKey())){
                // Sorting the date field in descending order and taking the first row picks the
                // latest date among the source bills.
                QFilter filter = new QFilter("id", "in", sourceBillIds);
                DynamicObjectCollection srcBills = QueryServiceHelper.query(sourceBillType,
                        setting.getDateProp(), filter.toArray(), setting.getDateProp() + " desc");
                if (!srcBills.isEmpty()) {
                    return srcBills.get(0).getDate(setting.getDateProp());
                }
            }else{
                // When the direct source is of another type, the tracker returns the upstream bill
                // ids keyed by entity type. Only the ids of the setting's type are queried.
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(sourceBillType, sourceBillIds.toArray(new Long[0]));
                HashSet<Long> sourcePks = sourceBills.get(setting.getEntityKey());
                if(sourcePks!=null) {
                    QFilter filter = new QFilter("id", "in", sourcePks);
                    DynamicObjectCollection srcBills = QueryServiceHelper.query(setting.getEntityKey(),
                            setting.getDateProp(), filter.toArray(), setting.getDateProp() + " desc");
                    if (!srcBills.isEmpty()) {
                        return srcBills.get(0).getDate(setting.getDateProp());
                    }
                }
            }
        }
        // Also reached when the tracker or the query finds no matching bill.
        return getBizDate(bill);
    }
    /**
     * 默认计划行：整单金额与到期日
     */
    private List<PlanRow> createDefaultPlanRows(DynamicObject bill) {
        // A null bill amount becomes zero. The due date is copied as is and may be null.
        PlanRow planRow = new PlanRow();
        BigDecimal totalAmount =getAmount(bill);
        planRow.setPlanAmt(totalAmount == null ? BigDecimal.ZERO : totalAmount);
        planRow.setDueDate(getDueDate(bill));
        return Collections.singletonList(planRow);
    }

    /**
     * 获取财务单据金额，两种取法
     *
     */
    protected BigDecimal getAmount(DynamicObject bill) {
        String entityKey = bill.getDataEntityType().getName();
        // Payable bills carry their total in pricetaxtotal; every other type reads recamount.
        if ("ap_finapbill".equals(entityKey) || "ap_busbill".equals(entityKey)) {
            return bill.getBigDecimal("pricetaxtotal");
        } else {
            return bill.getBigDecimal("recamount");
        }
    }

    protected DynamicObject getCondition(DynamicObject bill) {
        return bill.getDynamicObject("paycond");
    }


    protected Date getDueDate(DynamicObject bill) {
        return bill.getDate("duedate");
    }
    protected Date getBizDate(DynamicObject bill) {
        return bill.getDate("bizdate");
    }

    /**
     * 获取来源单据类型
     *
     */
    protected String getSourceBillType(DynamicObject bill) {
        return bill.getString("sourcebilltype");
    }

    /**
     * 获取来源单据ID
     *
     */
    protected long getSourceBillId(DynamicObject bill) {
        // A string id is parsed, and an empty string becomes 0. A non-numeric string throws
        // NumberFormatException. Any other value is cast to Long.
        Object sourceBillId = bill.get("sourcebillid");
        if (sourceBillId instanceof String) {
            if (!ObjectUtils.isEmpty(sourceBillId)) {
                sourceBillId = Long.valueOf((String) sourceBillId);
            } else {
                sourceBillId = 0L;
            }
        }
        return (Long) sourceBillId;
    }

    private Set<Long> getSourceBillIds(DynamicObject bill) {
        Set<Long> srcBillIds = new HashSet<>(10);
        String entityKey = bill.getDataEntityType().getName();
        // ap_finapbill keeps its source ids in detailentry under e_sourcebillid; every other type
        // reads e_srcid from entry.
        if ("ap_finapbill".equals(entityKey)) {
            DynamicObjectCollection  entry = bill.getDynamicObjectCollection("detailentry");
            for(DynamicObject row: entry){
                srcBillIds.add(row.getLong("e_sourcebillid"));
            }
        }else{
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row: entry){
                srcBillIds.add(row.getLong("e_srcid"));
            }
        }
        return srcBillIds;

    }
    /**
     * 根据付款条件，获取到付款计划数据
     *
     */
    public List<PlanRow> getPlanData(DynamicObject condition, Date basicDate, BigDecimal totalAmount, int precision) {
        // Each map from the calculator is read by the keys amount and date. A null list yields an
        // empty list.
        PlanRowDataCalculator planRowDataCalculator = new PlanRowDataCalculator();
        List<Map<String, Object>> planData = planRowDataCalculator.getPayPlanData(condition, basicDate, totalAmount, precision);
        List<PlanRow> planRows = new ArrayList<>(10);
        if (planData == null) {
            return planRows;
        }
        for (Map<String, Object> rowData : planData) {
            PlanRow planRow = new PlanRow();
            planRow.setPlanAmt((BigDecimal) rowData.get("amount"));
            Date dueDate = (Date) rowData.get("date");
            // A row without a date falls back to the base date.
            dueDate = dueDate == null ? basicDate : dueDate;
            planRow.setDueDate(dueDate);
            planRows.add(planRow);
        }

        return planRows;
    }

    private ConditionSetting getCaculateDateSetting(DynamicObject payCondition){
        // calculatetime is loaded once per condition id and instance. Only non-null values are
        // cached, so a condition without one is reloaded on every call.
        Long conditionId = payCondition.getLong("id");
        String conditionType =payCondition.getDataEntityType().getName();
        String calculateDateType = conditionCache.get(conditionId);
        if(calculateDateType==null){
            DynamicObject condition= BusinessDataServiceHelper.loadSingleFromCache(conditionId, conditionType);
            if(condition==null){
                return null;
            }
            calculateDateType=condition.getString("calculatetime");
            if(calculateDateType==null){
                return null;
            }
            conditionCache.put(conditionId,calculateDateType);
        }
        List<ConditionSetting> settings = ConditionSetting.getSettings();
        List<ConditionSetting> collect=new ArrayList<>(2);
        for(ConditionSetting setting:settings){
            // Both the condition's entity type (pay or receive) and its calculatetime alias must
            // match, and the first match in table order wins.
            if(setting.getConditionType().equals(conditionType)&&setting.getAlias().equals(calculateDateType)){
                collect.add(setting);
            }
        }
        return collect.isEmpty()?null:collect.get(0);
    }
    /**
     * 根据财务单据的来源类型，获取到支持的付款条件的计算类型
     */
    public List<String> getSupportedCalculateType(DynamicObject bill){
        // Example: a payable bill (ap_finapbill) whose source is im_purinbill, with the tracker
        // returning only pm_purorderbill, yields the aliases A, C and D in some order.
        String sourceBillType = getSourceBillType(bill);
        Long sourceBillId = getSourceBillId(bill);
        List<String> allSource = findAllSource(sourceBillType, sourceBillId);
        String entityKey = bill.getDataEntityType().getName();
        // The bill's own type is always added, so its own alias is offered even without sources.
        // Types missing from the table add nothing, and the list is not de-duplicated.
        allSource.add(entityKey);
        List<String> supportedCaculateDateType=new ArrayList<>();
        for(String ek:allSource){
            ConditionSetting conditionSetting = ConditionSetting.getSettingByEntityKey(ek);
            if(conditionSetting!=null) {
                supportedCaculateDateType.add(conditionSetting.getAlias());
            }
        }
        return supportedCaculateDateType;
    }

    private List<String> findAllSource(String sourceBillType,Long sourceBillId){
        // Without a source type or id, the caller later considers only the bill's own type.
        if(ObjectUtils.isEmpty(sourceBillType)||ObjectUtils.isEmpty(sourceBillId)){
            return new ArrayList<>();
        }
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(sourceBillType, new Long[]{sourceBillId});
        // The direct source type is appended after the tracker's upstream types. The map keys
        // carry no fixed order.
        List<String> allSourceBillTypes=new ArrayList<>(sourceBills.keySet());
        allSourceBillTypes.add(sourceBillType);
        return allSourceBillTypes;
    }
}
