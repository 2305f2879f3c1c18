/*
 * Checks when the AR/AP execution-control operation action calls the fi/ap ExecControlService, and
 * how it turns the answer into an error. A recording stub, registered afresh in setUp, stands in
 * for the service. The stub stores the entity, operation and bill ids of the last call, counts
 * calls, and returns a bill-id-to-message map that each test fills. Delete is checked when the
 * operation transaction begins and audit when it ends. For the donothing type, the operation key
 * is passed as the operation name.
 */
package kd.bos.ext.fi.operation.bizrule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ArApExecControlOpActionTest {

    /**
     * Recording stub whose answer map is returned as it is, so entries a test puts in it after one
     * call also shape the next call.
     */
    public static class ExecControlService {
        final Map<Long, String> answer = new HashMap<>();
        String entity;
        Object op;
        Set<Long> ids;
        int calls;

        public Map<Long, String> getExecControlInfo(String entityName, Object opName, Set<Long> billIds) {
            entity = entityName;
            op = opName;
            ids = billIds;
            calls++;
            return answer;
        }
    }

    private ExecControlService svc;
    private final DynamicObject[] bills = { bill(1L, "B1"), bill(2L, "B2"), bill(3L, "B3") };

    private static DynamicObject bill(long id, String no) {
        DynamicObject b = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_finapbill"));
        b.set("id", id);
        b.set("billno", no);
        return b;
    }

    private ArApExecControlOpAction action(String type, String key) {
        ArApExecControlOpAction a = new ArApExecControlOpAction();
        Map<String, Object> meta = new HashMap<>();
        meta.put("type", type);
        meta.put("key", key);
        a.setOperateMeta(meta);
        return a;
    }

    /**
     * Runs r expecting a KDBizException and returns its message, so tests compare the exact error
     * text.
     */
    private String fails(Runnable r) {
        return assertThrows(KDBizException.class, r::run).getMessage();
    }

    @BeforeEach
    void setUp() {
        // Clearing stored data and registering a new stub give each test a call count of zero and
        // no saves left by other tests.
        SaveServiceHelper.clear();
        svc = new ExecControlService();
        DispatchServiceHelper.register("fi", "ap", "ExecControlService", svc);
    }

    @Test
    void deleteCheckedAtBegin() {
        svc.answer.put(2L, "已付款");
        svc.answer.put(3L, "已结算");
        ArApExecControlOpAction a = action("delete", "delete");
        // For delete, ending the transaction never reaches the service, so calls stays 0 and
        // nothing is thrown.
        a.endOperationTransaction(new EndOperationTransactionArgs(bills));
        assertEquals(0, svc.calls);
        // Bills 2 and 3 both have messages, but only the first, B2, is reported, as bill number,
        // colon and message.
        assertEquals("B2:已付款", fails(() -> a.beginOperationTransaction(new BeginOperationTransactionArgs(bills))));
        assertEquals("ap_finapbill", svc.entity);
        assertEquals("delete", svc.op);
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), svc.ids);
    }

    @Test
    void whenChecked() {
        // Each unaudit action, ended and then begun, reaches the service exactly once, so the two
        // keys give two calls in all.
        for (String key : new String[] { "cancelpay", "cancelrec" }) {
            ArApExecControlOpAction a = action("unaudit", key);
            a.endOperationTransaction(new EndOperationTransactionArgs(bills));
            a.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
        }
        assertEquals(2, svc.calls);
        ArApExecControlOpAction audit = action("audit", "audit");
        // Audit is not checked at begin; its single call comes at end, with the operation name
        // audit.
        audit.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
        assertEquals(2, svc.calls);
        audit.endOperationTransaction(new EndOperationTransactionArgs(bills));
        assertEquals(3, svc.calls);
        assertEquals("audit", svc.op);
    }

    @Test
    void donothingJoinsBillNos() {
        // Id 9 is not among the converted bills, so this answer is ignored and the first end
        // throws nothing.
        svc.answer.put(9L, "其他");
        ArApExecControlOpAction a = action("donothing", "mykey");
        a.endOperationTransaction(new EndOperationTransactionArgs(bills));
        assertEquals("mykey", svc.op);
        // With bills 1 and 2 failing, their numbers are joined with 、 after the 【事中监控】 prefix, and
        // the message of bill 1 follows.
        svc.answer.put(1L, "message");
        svc.answer.put(2L, "other");
        assertEquals("【事中监控】编号B1、B2：message",
                fails(() -> a.endOperationTransaction(new EndOperationTransactionArgs(bills))));
    }
}
