/*
 * Tests IsSupplier on transaction details. row saves each record with enable "1" and status "C",
 * and a detail gives true only when its oppunit names a supplier, not a customer.
 */
package kd.bos.ext.fi.func;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

class IsSupplierTest {
	private static DynamicObject row(String entity, long id, String field, String value) {
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		o.set("id", id);
		o.set(field, value);
		// Every saved row gets these values, the detail rows as well as the partners.
		o.set("enable", "1");
		o.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	private static Object call(DynamicObject row) {
		return new IsSupplier().getInstance(new CRExpressionContext(row)).call();
	}

	@Test
	void transDetailOfASupplierIsTrueNotOfACustomer() {
		// Cleared here because the class has no setUp.
		SaveServiceHelper.clear();
		row("bd_supplier", 1, "name", "Sup");
		row("bd_customer", 2, "name", "Cus");
		assertEquals(true, call(row("bei_transdetail_cas", 3, "oppunit", "Sup")));
		assertEquals(false, call(row("bei_transdetail_cas", 4, "oppunit", "Cus")));
	}
}
