/*
 * Checks FinPlanRowService, which splits a bill's amount into plan rows by the rate and day
 * entries of its condition (a bd_reccondition or bd_paycondition row). It also checks how the
 * service finds the base date those days count from: the bill's own date, its direct source bills,
 * or bills further upstream reached through tracker links. Each test builds rows with the row
 * helper and saves the ones the service must look up. Plan rows are compared through a compact
 * amount@date string. The saved store is emptied before each test, so only rows saved in that test
 * are visible.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FinPlanRowServiceTest {

    @BeforeEach
    void clear() {
        // Saved rows are reached through static calls, so this reset keeps rows from one test,
        // such as condition 9 or source bill 5, out of the next.
        SaveServiceHelper.clear();
    }

    private static Date d(String s) {
        // java.sql.Date.valueOf parses yyyy-MM-dd to local midnight and throws
        // IllegalArgumentException on any other format; java.sql.Date is a java.util.Date.
        return java.sql.Date.valueOf(s);
    }

    /**
     * Builds a row of the named entity from alternating name and value arguments; an odd count
     * fails on the last name, and a non-String name fails the cast.
     */
    private static DynamicObject row(String type, Object... kv) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(type));
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }

    /** A condition of 30% at 0 days and 70% at 30 days. */
    private static DynamicObject cond(String type, String calculatetime) {
        // Every condition gets id 9; calculatetime selects the base-date rule, and the tests use
        // A, B, C, D and also Z, which is none of those four.
        DynamicObject c = row(type, "id", 9L, "calculatetime", calculatetime);
        c.getDynamicObjectCollection("entry").add(row("entry", "rate", 30, "days", 0));
        c.getDynamicObjectCollection("entry").add(row("entry", "rate", 70, "days", 30));
        return save(c);
    }

    private static DynamicObject bill(String type, DynamicObject cond, String srcType, long... srcIds) {
        // Every bill has id 1 and bizdate 2024-01-10. recamount 100.01 and pricetaxtotal 50 differ
        // so each assertion shows which total was used: AR bills give 100.01, AP bills give 50.
        // Currency precision 2 is why split amounts come back with two decimals.
        DynamicObject b = row(type, "id", 1L, "paycond", cond, "bizdate", d("2024-01-10"),
                "recamount", new BigDecimal("100.01"), "pricetaxtotal", new BigDecimal("50"),
                "sourcebilltype", srcType, "sourcebillid", 0L, "currency", row("bd_currency", "amtprecision", 2));
        // One entry row per source id, carrying it in both e_sourcebillid and e_srcid;
        // ap_finapbill keeps them in detailentry, every other type in entry. With no ids the bill
        // has no source rows.
        for (long id : srcIds) {
            b.getDynamicObjectCollection(type.equals("ap_finapbill") ? "detailentry" : "entry")
                    .add(row("entry", "e_sourcebillid", id, "e_srcid", id));
        }
        return b;
    }

    /**
     * Renders each row as amount@yyyy-MM-dd, joined by commas, with null for a missing due date;
     * toPlainString keeps the scale, so 30.00 and 50 print as computed.
     */
    private static String text(List<PlanRow> rows) {
        List<String> out = new ArrayList<>();
        for (PlanRow r : rows) {
            out.add(r.getPlanAmt().toPlainString() + "@"
                    + (r.getDueDate() == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(r.getDueDate())));
        }
        return String.join(",", out);
    }

    @Test
    void planRowsOfABill() {
        DynamicObject bill = bill("ar_finarbill", cond("bd_reccondition", "C"), "");
        // 30% of 100.01 is 30.003, rounded to 30.00; the second row is 70.01, so the rows sum back
        // to 100.01. Under rule C the days count from bizdate: 0 days gives 2024-01-10, and 30
        // days gives 2024-02-09 because January has 31 days.
        assertEquals("30.00@2024-01-10,70.01@2024-02-09", text(new FinPlanRowService().calculatePlanRows(bill)));
    }

    @Test
    void oneRowForBusinessBillsNoConditionOrDueDate() {
        FinPlanRowService service = new FinPlanRowService();
        DynamicObject cond = cond("bd_paycondition", "D");
        // A business bill is not split even with a condition: it gets one row of pricetaxtotal 50
        // at its own duedate.
        DynamicObject ap = bill("ap_busbill", cond, "");
        ap.set("duedate", d("2024-03-01"));
        assertEquals("50@2024-03-01", text(service.calculatePlanRows(ap)));
        // An AR business bill without duedate gives one row of recamount with no due date; the
        // passed date does not become the due date.
        assertEquals("100.01@null", text(service.calculatePlanRows(bill("ar_busbill", cond, ""), d("2024-01-01"))));
        // A finance bill without a condition also yields a single row, at its duedate.
        DynamicObject noCond = bill("ap_finapbill", null, "");
        noCond.set("duedate", d("2024-04-01"));
        assertEquals("50@2024-04-01", text(service.calculatePlanRows(noCond)));
        // With a condition, a passed date and a duedate, the expected result is still one row at
        // the duedate.
        DynamicObject due = bill("ap_finapbill", cond, "");
        due.set("duedate", d("2024-05-01"));
        assertEquals("50@2024-05-01", text(service.calculatePlanRows(due, d("2024-01-01"))));
    }

    @Test
    void baseDateOwnOrNoSettingOrNoCondition() {
        FinPlanRowService service = new FinPlanRowService();
        // Source bill 5 exists with an earlier bizdate, yet rule D below still returns the bill's
        // own 2024-01-10.
        save(row("ap_finapbill", "id", 5L, "bizdate", d("2023-11-11")));
        assertEquals(d("2024-01-10"), service.getBasicDate(bill("ap_finapbill", cond("bd_paycondition", "D"), "ap_finapbill", 5L)));
        // Rule Z also falls back to the bill's own bizdate.
        assertEquals(d("2024-01-10"), new FinPlanRowService().getBasicDate(bill("ar_finarbill", cond("bd_reccondition", "Z"), "im_saloutbill", 5L)));
        // Without a condition the base date is the bill's duedate, not its bizdate.
        DynamicObject noCond = bill("ar_finarbill", null, "");
        noCond.set("duedate", d("2024-06-01"));
        assertEquals(d("2024-06-01"), service.getBasicDate(noCond));
    }

    @Test
    void baseDateLatestOfDirectSources() {
        // Sources 11 and 12 are linked from the bill's entries. 13 is saved but not linked, so its
        // later 2024-03-01 must be ignored, and rule B yields the latest linked biztime,
        // 2024-02-20.
        save(row("im_saloutbill", "id", 11L, "biztime", d("2024-02-01")));
        save(row("im_saloutbill", "id", 12L, "biztime", d("2024-02-20")));
        save(row("im_saloutbill", "id", 13L, "biztime", d("2024-03-01")));
        DynamicObject bill = bill("ar_finarbill", cond("bd_reccondition", "B"), "im_saloutbill", 11L, 12L);
        assertEquals(d("2024-02-20"), new FinPlanRowService().getTermsDate(bill));
    }

    @Test
    void baseDateUpstreamThroughTracker() {
        // The chain runs from pm_purorderbill 31 to im_purreceivebill 41 to im_purinbill 21. Rule
        // A follows both links back from 21 and takes the biztime of 31, 2023-12-05.
        save(row("pm_purorderbill", "id", 31L, "biztime", d("2023-12-05")));
        BFTrackerServiceHelper.recordLink("pm_purorderbill", 31L, "im_purreceivebill", 41L);
        BFTrackerServiceHelper.recordLink("im_purreceivebill", 41L, "im_purinbill", 21L);
        DynamicObject cond = cond("bd_paycondition", "A");
        assertEquals(d("2023-12-05"), new FinPlanRowService().getBasicDate(bill("ap_finapbill", cond, "im_purinbill", 21L)));
        // nothing upstream: own bizdate
        assertEquals(d("2024-01-10"), new FinPlanRowService().getBasicDate(bill("ap_finapbill", cond, "im_purinbill", 22L)));
    }

    @Test
    void supportedCalculateTypes() {
        // These are the same two links as above. The bill names im_purinbill 21 as its header
        // source and has no condition, and all four rules A to D are expected. The id is set as
        // the String "21", which the stub row keeps as a String because only Integer values are
        // widened.
        BFTrackerServiceHelper.recordLink("pm_purorderbill", 31L, "im_purreceivebill", 41L);
        BFTrackerServiceHelper.recordLink("im_purreceivebill", 41L, "im_purinbill", 21L);
        DynamicObject bill = bill("ap_finapbill", null, "im_purinbill");
        bill.set("sourcebillid", "21");
        List<String> types = new FinPlanRowService().getSupportedCalculateType(bill);
        // Sorted because the order of the returned list is not part of the expectation.
        Collections.sort(types);
        assertEquals("[A, B, C, D]", types.toString());
        // An AR bill with no source is offered only rule C.
        assertEquals("[C]", new FinPlanRowService().getSupportedCalculateType(bill("ar_finarbill", null, "")).toString());
    }
}
