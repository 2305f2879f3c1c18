/*
 * A fixed table that links each payment or receipt condition type and a bill entity key to the
 * date field to read on that bill, plus a one-letter alias. FinPlanRowService looks entries up in
 * two ways: by entity key alone, or by condition type plus an alias matched against a condition's
 * calculatetime value. The table is built once in the static block and is only read afterwards.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 条件配置，相同的付款类型，不同的时间
 */
public class ConditionSetting {
    /**
     * The static block fills this list once. getSettings returns this same list rather than a
     * copy, so every caller shares the one instance.
     */
    private static final List<ConditionSetting> settings =new ArrayList<>(16);

    static {
        settings.add(new ConditionSetting("bd_paycondition","pm_purorderbill","biztime","A"));
        settings.add(new ConditionSetting("bd_paycondition","im_purreceivebill","biztime","B"));
        settings.add(new ConditionSetting("bd_paycondition","im_purinbill","biztime","C"));
        // Both payable bill types share alias D, so a lookup by condition type and alias matches
        // two entries. The first one in list order, ap_finapbill, wins. The same holds for
        // ar_finarbill under alias C.
        settings.add(new ConditionSetting("bd_paycondition","ap_finapbill","bizdate","D"));
        settings.add(new ConditionSetting("bd_paycondition","ap_busbill","bizdate","D"));

        settings.add(new ConditionSetting("bd_reccondition","sm_salorder","bizdate","A"));
        settings.add(new ConditionSetting("bd_reccondition","im_saloutbill","biztime","B"));
        settings.add(new ConditionSetting("bd_reccondition","ar_finarbill","bizdate","C"));
        settings.add(new ConditionSetting("bd_reccondition","ar_busbill","bizdate","C"));
    }

    /**
     * 条件类型
     *  bd_paycondition|bd_reccondition
     */
    private  String conditionType;

    /**
     * 单据来源类型
     */
    private  String entityKey;

    /**
     * 确认的日期属性
     */
    private  String dateProp;

    /**
     * 别名
     */
    private String alias;

    public ConditionSetting(String conditionType, String entityKey, String dateProp,String alias) {
        this.conditionType = conditionType;
        this.entityKey = entityKey;
        this.dateProp = dateProp;
        this.alias=alias;
    }

    public String getConditionType() {
        return conditionType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getDateProp() {
        return dateProp;
    }

    public String getAlias() {
        return alias;
    }

    public static List<ConditionSetting> getSettings() {
        return settings;
    }
    /**
     * Scans in list order and returns the first entry whose entity key equals the argument, or
     * null when none does. Each key appears once in the table, so at most one entry matches. A
     * null argument also returns null, because equals(null) is false for every entry.
     */
    public static ConditionSetting getSettingByEntityKey(String entityKey){

        List<ConditionSetting> settings = ConditionSetting.getSettings();
        List<ConditionSetting> collect = settings.stream().filter(item -> item.getEntityKey().equals(entityKey)).collect(Collectors.toList());
        return collect.isEmpty()?null:collect.get(0);

    }

}
