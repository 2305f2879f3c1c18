/*
 * Checks how the close-period validator picks, for each org and book type, the period to close and
 * the one after it, writing both into the CloseData held in the shared table. setUp saves five
 * periods for each of period types 1 and 2, with ids type*100+n; the fourth of each type is the
 * adjust period 2024/13. Each run builds close-period rows for the given orgs, with pk 1000+org
 * and book type 10. It may pass a reach period id through the reachperiodid option variable, then
 * validates. Tests read back the close and next ids, the errors and the check items.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.OperateErrorInfo;
import kd.bos.ext.fi.operation.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService.BookVO;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService.CloseData;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReachPeriodValidatorTest {
    /**
     * Error text given when the current period has no next period.
     */
    private static final String NO_NEXT = "结账期间的下一期间不存在，请前往期间基础资料维护";
    /**
     * Maps org id and book type id to the CloseData the validator fills; an org with no entry here
     * is skipped.
     */
    private final Table<Long, Long, CloseData> table = HashBasedTable.create();

    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    // period types 1 and 2: x01 2024/1, x02 2024/2, x03 2024/12, x04 2024/13 (adjust), x05 2025/1
    @BeforeEach
    void setUp() {
        SaveServiceHelper.clear();
        int[][] p = { { 1, 2024, 1 }, { 2, 2024, 2 }, { 3, 2024, 12 }, { 4, 2024, 13 }, { 5, 2025, 1 } };
        List<DynamicObject> rows = new ArrayList<>();
        for (long type = 1; type <= 2; type++) {
            for (int[] q : p) {
                rows.add(row("bd_period", "id", type * 100 + q[0], "periodtype", row("bd_periodtype", "id", type),
                        "periodyear", q[1], "periodnumber", q[2], "isadjustperiod", q[0] == 4));
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Registers CloseData for org at book type 10 with curPeriod as the book's current period; the
     * validator writes its results into this same object.
     */
    private CloseData data(long org, long curPeriod) {
        CloseData d = new CloseData(new BookVO(curPeriod));
        table.put(org, 10L, d);
        return d;
    }

    /**
     * A null reach leaves the option variable unset; orgs become row pk 1000+org, so org 2 reports
     * errors on 1002.
     */
    private ReachPeriodValidator run(String app, String reach, long... orgs) {
        ReachPeriodValidator v = new ReachPeriodValidator(table);
        v.setBookRegisterInfo(new BookRegisterInfo("org", "booktype"));
        v.setAppNumber(app);
        ExtendedDataEntity[] es = new ExtendedDataEntity[orgs.length];
        for (int i = 0; i < orgs.length; i++) {
            es[i] = new ExtendedDataEntity(row("ar_closeperiod", "id", 1000 + orgs[i],
                    "org", row("bos_org", "id", orgs[i]), "booktype", row("bd_booktype", "id", 10L)));
        }
        v.setDataEntities(es);
        OperateOption o = OperateOption.create();
        if (reach != null) {
            o.setVariableValue("reachperiodid", reach);
        }
        v.setOption(o);
        v.validate();
        return v;
    }

    private static void periods(CloseData d, long close, long next) {
        assertEquals(close, d.getClosePeriodId());
        assertEquals(next, d.getNextPeriodId());
    }

    @Test
    void closesCurrentPeriod() {
        CloseData d = data(1, 103);
        // Without a reach period, AR closes the current period 103 (2024/12), and its next is 105
        // (2025/1): the adjust period 104 is passed over.
        ReachPeriodValidator v = run("ar", null, 1);
        periods(d, 103, 105);
        assertTrue(v.getValidateResult().getAllErrorInfo().isEmpty());
    }

    @Test
    void nextPeriodAndSkippedOrg() {
        CloseData gl = data(1, 103), last = data(2, 105);
        // GL takes the adjust period as next, so 103 leads to 104. Org 2 is at 105, the last saved
        // period, so its next is 0 and it gets one Error, also kept in the flat errors by org and
        // book type. Org 3 has no CloseData and gives no error.
        ReachPeriodValidator v = run("gl", "", 1, 2, 3);
        periods(gl, 103, 104);
        periods(last, 105, 0);
        assertEquals(Collections.singletonList(NO_NEXT), v.getFlatErrors().get(2L, 10L));
        List<OperateErrorInfo> errors = v.getValidateResult().getAllErrorInfo();
        assertEquals(1, errors.size());
        assertEquals(NO_NEXT, errors.get(0).getMessage());
        assertEquals(ErrorLevel.Error, errors.get(0).getLevel());
        assertEquals(1002L, errors.get(0).getPkValue());
    }

    @Test
    void chosenPeriodOfOtherType() {
        CloseData ok = data(1, 102), low = data(2, 103);
        // Reach 203 is type 2's 2024/12 and is compared with each org's type 1 current period by
        // year and number. Org 1 at 2024/2 closes 102 with next 103. Org 2 at 2024/12 is not below
        // the reach period, so both its ids stay 0 and a FatalError check item and error are
        // raised for org 2 only.
        ReachPeriodValidator v = run("ar", "203", 1, 2);
        periods(ok, 102, 103);
        periods(low, 0, 0);
        assertNull(v.getCheckItemResults().get(1L, 10L));
        CloseCheckItemResult r = v.getCheckItemResults().get(2L, 10L).get(0);
        assertEquals("期间范围不符", r.getName());
        assertEquals(ErrorLevel.FatalError, r.getErrorLevel());
        OperateErrorInfo e = v.getValidateResult().getAllErrorInfo().get(0);
        assertEquals("期间范围不符：当前期间大于或等于待结账期间", e.getMessage());
        assertEquals(ErrorLevel.FatalError, e.getLevel());
        assertEquals(1002L, e.getPkValue());
    }

    @Test
    void glOpenedPreviousPeriod() {
        // An opened GL period 104 stored for org 1 and book type 10 becomes org 1's close period
        // instead of its current 103, with next 0, the opened flag set and no error. Org 2 closes
        // normally.
        SaveServiceHelper.save(new DynamicObject[] {
                row("gl_openedperiod", "id", 1L, "org", 1L, "booktype", 10L, "period", 104L) });
        CloseData opened = data(1, 103), other = data(2, 103);
        ReachPeriodValidator v = run("gl", "205", 1, 2);
        periods(opened, 104, 0);
        assertTrue(opened.isGLOpenedPeriod());
        periods(other, 103, 104);
        assertFalse(other.isGLOpenedPeriod());
        assertTrue(v.getValidateResult().getAllErrorInfo().isEmpty());
    }
}
