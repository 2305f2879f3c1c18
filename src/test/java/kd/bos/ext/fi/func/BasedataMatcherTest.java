/*
 * Tests the order in which matchByName searches base data saved under a shared name: customer,
 * then supplier, then org, then user, and otherwise null. When the matched org is the internal
 * company of a customer or supplier, that partner is returned in place of the org.
 */
package kd.bos.ext.fi.func;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BasedataMatcherTest {
	@BeforeEach
	void setUp() {
		SaveServiceHelper.clear();
	}

	private static DynamicObject row(String entity, long id, String name) {
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		o.set("id", id);
		o.set("name", name);
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	private static DynamicObject match(String name) {
		return new BasedataMatcher().matchByName(9L, name);
	}

	@Test
	void matchByNameTakesTheCustomerFirst() {
		DynamicObject c = row("bd_customer", 1, "Acme");
		row("bd_supplier", 2, "Acme");
		row("bos_org", 3, "Acme");
		assertSame(c, match("Acme"));
	}

	@Test
	void supplierThenOrgOrItsInnerPartnerThenUserElseNull() {
		DynamicObject s = row("bd_supplier", 2, "Sup");
		row("bos_org", 3, "Sup");
		DynamicObject o1 = row("bos_org", 10, "Org1"), o2 = row("bos_org", 11, "Org2"), o3 = row("bos_org", 12, "Org3");
		row("bd_customer", 20, "Inner C").set("internal_company", o1);
		row("bd_supplier", 21, "Inner S").set("internal_company", o1);
		row("bd_supplier", 22, "Inner S2").set("internal_company", o2);
		row("bos_user", 30, "Org3");
		DynamicObject u = row("bos_user", 31, "Ann");
		assertSame(s, match("Sup"));
		// Org1 is the internal company of both customer 20 and supplier 21, and the customer is
		// returned.
		assertEquals(20L, match("Org1").getPkValue());
		// Org2 belongs only to supplier 22.
		assertEquals(22L, match("Org2").getPkValue());
		// Org3 has no partner and is found as an org before the user of the same name is tried.
		assertSame(o3, match("Org3"));
		assertSame(u, match("Ann"));
		assertNull(match("Nobody"));
	}
}
