/*
 * Tests IsCustomer, run through CRExpressionContext, on rows of several entity types. setUp saves
 * three customers: Acme with enable "1", status "C" and account 6222, Off with enable "0", and
 * Draft with status "A". A transaction detail counts when its oppunit names a qualifying customer,
 * or when a non-empty oppunit comes with a matching bank account. A receivable bill counts by
 * delivername only, and other types give false. A row that carries only an id is looked up among
 * transaction details first and then among receivable bills.
 */
package kd.bos.ext.fi.func;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IsCustomerTest {
	@BeforeEach
	void setUp() {
		SaveServiceHelper.clear();
		partner("bd_customer", 1, "Acme", "6222", "1", "C");
		partner("bd_customer", 2, "Off", "7001", "0", "C");
		partner("bd_customer", 3, "Draft", "7002", "1", "A");
	}

	private static DynamicObject row(String entity, long id, String... kv) {
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		o.set("id", id);
		for (int i = 0; i < kv.length; i += 2) {
			o.set(kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	private static void partner(String entity, long id, String name, String account, String enable, String status) {
		DynamicObject bank = new DynamicObject(new DynamicObjectType("entry_bank"));
		bank.set("bankaccount", account);
		// Gives the customer one bank account in its entry_bank entry, which account matching
		// reads.
		row(entity, id, "name", name, "enable", enable, "status", status).getDynamicObjectCollection("entry_bank").add(bank);
	}

	private static DynamicObject detail(long id, String oppunit, String account) {
		return row("bei_transdetail_cas", id, "oppunit", oppunit, "oppbanknumber", account);
	}

	private static Object call(DynamicObject row) {
		return new IsCustomer().getInstance(new CRExpressionContext(row)).call();
	}

	@Test
	void transDetailOfACustomerIsTrue() {
		assertEquals(true, call(detail(100, "Acme", "")));
	}

	@Test
	void transDetailByAccountButNotDisabledOrUnaudited() {
		// "Other" names no customer, but 6222 matches Acme's account.
		assertEquals(true, call(detail(101, "Other", "6222")));
		// A blank account matches nothing.
		assertEquals(false, call(detail(102, "Other", " ")));
		assertEquals(false, call(detail(103, "Other", "9999")));
		// Off matches by both name and account but has enable "0".
		assertEquals(false, call(detail(104, "Off", "7001")));
		// Draft matches but has status "A".
		assertEquals(false, call(detail(105, "Draft", "7002")));
		// An empty oppunit gives false even though the account matches Acme.
		assertEquals(false, call(detail(106, "", "6222")));
	}

	@Test
	void receivableByDeliverNameOnlyOtherTypesFalse() {
		assertEquals(true, call(row("cdm_receivablebill", 200, "delivername", "Acme")));
		// The receivable's oppbanknumber is not used for matching.
		assertEquals(false, call(row("cdm_receivablebill", 201, "delivername", "Other", "oppbanknumber", "6222")));
		// ar_finarbill gives false even when its names match.
		assertEquals(false, call(row("ar_finarbill", 300, "oppunit", "Acme", "delivername", "Acme")));
	}

	@Test
	void rowWithoutPkIsLookedUpByIdInTransDetailThenReceivable() {
		detail(100, "Other", "");
		row("cdm_receivablebill", 100, "delivername", "Acme");
		row("cdm_receivablebill", 200, "delivername", "Acme");
		for (long id : new long[] { 100, 200, 0, 999 }) {
			DynamicObject r = new DynamicObject(new DynamicObjectType("x", false));
			r.set("id", id);
			// Id 100 is found as a transaction detail naming "Other" and gives false, even though
			// receivable 100 names Acme. Id 200 exists only as a receivable naming Acme. Ids 0 and
			// 999 match nothing.
			assertEquals(id == 200, call(r), "id " + id);
		}
	}
}
