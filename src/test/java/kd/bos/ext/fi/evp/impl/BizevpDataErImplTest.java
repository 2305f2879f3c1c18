/*
 * Checks that BizevpDataErImpl reaches the er service through DispatchServiceHelper. setUp clears
 * saved data and registers an Er object under fi, er and erGetBizBillInfoImpl, so each test's
 * calls land in that object. Er records its arguments and answers from them, which lets the tests
 * check both what was sent and what came back. getEvpJsonList must forward the type and ids and
 * return the service's own map. getSeqNoAndJson must group by type and then cost company, dedupe
 * seqnos, leave out blank seqnos and the taxi row, and make no call when there are no bills.
 */
package kd.bos.ext.fi.evp.impl;

import static java.util.Collections.singleton;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.util.*;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BizevpDataErImplTest {
	/** Plays er's service: records what it is asked and answers from it. */
	public static class Er {
		String billType;
		Set<Long> billIds;
		Map<Long, List<JSONObject>> tickets = new HashMap<>();
		/**
		 * This stays null until getSeqNoAndJsonNew runs, which the empty-input test relies on.
		 */
		Map<String, Map<Long, Set<String>>> asked;

		public Map<Long, List<JSONObject>> getBizBillTicketListNew(String billType, Set<Long> billIds) {
			this.billType = billType;
			this.billIds = billIds;
			// Gives each asked id one row that carries its billid, so the test can trace the
			// returned map back to this call.
			billIds.forEach(id -> tickets.put(id, Arrays.asList(new JSONObject().fluentPut("billid", id))));
			return tickets;
		}

		public Map<String, JSONObject> getSeqNoAndJsonNew(Map<String, Map<Long, Set<String>>> m) {
			asked = m;
			Map<String, JSONObject> r = new HashMap<>();
			// Answers each asked seqno with its type and company, so the result holds one entry
			// per distinct seqno sent.
			m.forEach((type, byCo) -> byCo.forEach((co, seqNos) -> seqNos.forEach(
					s -> r.put(s, new JSONObject().fluentPut("tickettype", type).fluentPut("costcompany", co)))));
			return r;
		}
	}

	private final Er er = new Er();

	@BeforeEach
	void setUp() {
		SaveServiceHelper.clear();
		DispatchServiceHelper.register("fi", "er", "erGetBizBillInfoImpl", er);
	}

	private static JSONObject t(String type, long co, String seqNo) {
		return new JSONObject().fluentPut("tickettype", type).fluentPut("costcompany", co).fluentPut("seqno", seqNo);
	}

	@Test
	void getEvpJsonListAsksErForTypeAndIds() {
		PullevpDataParam p = new PullevpDataParam();
		p.setBillType("er_tripreimbursebill");
		p.setBillIds(new HashSet<>(Arrays.asList(1L, 2L)));
		Map<Long, List<JSONObject>> r = new BizevpDataErImpl().getEvpJsonList(p);
		assertEquals("er_tripreimbursebill", er.billType);
		assertEquals(p.getBillIds(), er.billIds);
		// The result must be the service's map itself, not a rebuilt one.
		assertSame(er.tickets, r);
		assertEquals(2L, r.get(2L).get(0).getLongValue("billid"));
	}

	@Test
	void getSeqNoAndJsonGroupsByTypeAndCompany() {
		Map<Long, List<JSONObject>> bills = new HashMap<>();
		bills.put(1L, Arrays.asList(t("inv_ord_receiver", 100, "A"), t("inv_ord_receiver", 100, "A"),
				t("inv_ord_receiver", 200, "B")));
		// Neither the taxi row nor the efi row with an empty seqno reaches the request.
		bills.put(2L, Arrays.asList(t("efi", 100, "C"), t("taxi", 100, "D"), t("efi", 100, "")));
		Map<String, JSONObject> r = BizevpDataErImpl.getSeqNoAndJson(bills);
		assertEquals(2, er.asked.size());
		assertEquals(2, er.asked.get("inv_ord_receiver").size());
		// The duplicate "A" rows collapse into one seqno.
		assertEquals(singleton("A"), er.asked.get("inv_ord_receiver").get(100L));
		assertEquals(singleton("B"), er.asked.get("inv_ord_receiver").get(200L));
		assertEquals(singletonMap(100L, singleton("C")), er.asked.get("efi"));
		// Only A, B and C were asked for, so D has no answer.
		assertEquals(3, r.size());
		assertEquals(200L, r.get("B").getLongValue("costcompany"));
	}

	@Test
	void getSeqNoAndJsonAsksNothingForNoBills() {
		assertTrue(BizevpDataErImpl.getSeqNoAndJson(new HashMap<>()).isEmpty());
		// No bills means the service is never called.
		assertNull(er.asked);
	}
}
