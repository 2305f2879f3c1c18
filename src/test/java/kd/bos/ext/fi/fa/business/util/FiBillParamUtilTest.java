/*
 * Tests FiBillParamUtil lookups of fa_billparam rows by cloud, app and key. param saves one row
 * through SaveServiceHelper, and setUp clears saved data before seeding rows. Among those rows,
 * fa/k has a disabled row and an enabled row. The tests show that only enabled rows are returned
 * and that several enabled rows come back as a list. An unmatched lookup gives null, the typed
 * getters parse the value text, and an empty or null cloud, app or key throws KDBizException.
 */
package kd.bos.ext.fi.fa.business.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FiBillParamUtilTest {

	private static void param(long id, String app, String key, boolean enable, String value) {
		DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_billparam"));
		row.set("id", id);
		row.set("bizcloud", "fi");
		row.set("bizapp", app);
		row.set("param", key);
		row.set("enable", enable);
		row.set("value", value);
		// Each tag differs from its value, so the tests can tell which field a lookup returned.
		row.set("value_tag", "tag" + id);
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	@BeforeEach
	void setUp() {
		SaveServiceHelper.clear();
		param(1, "fa", "k", false, "off");
		param(2, "fa", "k", true, "on");
		param(3, "gl", "k", true, "gl");
		param(4, "fa", "k2", false, "x");
	}

	@Test
	void enabledRowByCloudAppKey() {
		assertEquals("on", FiBillParamUtil.getStringValue("fi", "fa", "k", null, false));
		// A final argument of true returns value_tag instead of value.
		assertEquals("tag2", FiBillParamUtil.getStringValue("fi", "fa", "k", null, true));
		assertEquals(3L, FiBillParamUtil.queryOne("fi", "gl", "k", null).getPkValue());
		// k2 has only a disabled row, so nothing is found.
		assertNull(FiBillParamUtil.queryOne("fi", "fa", "k2", null));
		assertNull(FiBillParamUtil.getStringValue("fi", "fa", "none", null, false));
		assertNull(FiBillParamUtil.queryOne("ps", "fa", "k", null));
	}

	@Test
	void queryEveryRow() {
		param(5, "fa", "k", true, "on2");
		// Enabled rows 2 and 5 are both returned, in that order; the disabled row 1 is not.
		assertEquals(Arrays.asList("on", "on2"), Arrays.asList(FiBillParamUtil.query("fi", "fa", "k", null).stream()
				.map(r -> r.getString("value")).toArray()));
		// When nothing matches, query gives null rather than an empty list.
		assertNull(FiBillParamUtil.query("fi", "fa", "k2", null));
	}

	@Test
	void typedValues() {
		param(5, "fa", "i", true, "42");
		param(6, "fa", "l", true, "12345678901");
		param(7, "fa", "b", true, "TRUE");
		param(8, "fa", "d", true, "1.50");
		param(9, "fa", "s", true, "a, b,,");
		param(10, "fa", "e", true, "");
		assertEquals(42, FiBillParamUtil.getIntegerValue("fi", "fa", "i", null));
		assertEquals(12345678901L, FiBillParamUtil.getLongValue("fi", "fa", "l", null));
		assertTrue(FiBillParamUtil.getBooleanValue("fi", "fa", "b", null));
		// "TRUE" reads as true and "on" reads as false.
		assertFalse(FiBillParamUtil.getBooleanValue("fi", "fa", "k", null));
		// compareTo is used because "1.50" and "1.5" differ in scale.
		assertEquals(0, new BigDecimal("1.5").compareTo(FiBillParamUtil.getBigDecimalValue("fi", "fa", "d", null)));
		// "a, b,," yields "a" and " b": the leading space is kept and the empty trailing parts are
		// dropped.
		assertEquals(Arrays.asList("a", " b"), FiBillParamUtil.getListValue("fi", "fa", "s", null));
		// An empty value gives null, not 0.
		assertNull(FiBillParamUtil.getIntegerValue("fi", "fa", "e", null));
		assertNull(FiBillParamUtil.getListValue("fi", "fa", "none", null));
	}

	@Test
	void emptyKeyThrows() {
		assertThrows(KDBizException.class, () -> FiBillParamUtil.queryOne("fi", "fa", "", null));
		assertThrows(KDBizException.class, () -> FiBillParamUtil.query("", "fa", "k", null));
		// A null app throws just as an empty one does.
		assertThrows(KDBizException.class, () -> FiBillParamUtil.getStringValue("fi", null, "k", null, true));
	}
}
