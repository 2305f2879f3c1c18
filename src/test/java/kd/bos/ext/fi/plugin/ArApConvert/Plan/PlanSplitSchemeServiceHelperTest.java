/*
 * Checks the static helpers that choose a plan split scheme for a bill and read a scheme's
 * dimension pairs. A scheme is a saved row with an enable flag and a createtime. It holds c_entry
 * conditions (field, condition, value text) tested against the bill, and d_entry pairs mapping a
 * detail key to a plan key. Only enabled schemes of the bill's side are candidates, earliest
 * createtime first, and the first whose conditions all hold is expected to win. The store is
 * emptied before each test so schemes saved elsewhere cannot match.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import static kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PlanSplitSchemeServiceHelperTest {

	/**
	 * Scheme entity names; ar_ bills are expected to match AR schemes and ap_ bills AP ones.
	 */
	private static final String AR = "ar_plansplit_scheme";
	private static final String AP = "ap_plansplit_scheme";

	@BeforeEach
	void clear() {
		SaveServiceHelper.clear();
	}

	private static DynamicObject row(String type, Object... kv) {
		DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(type));
		for (int i = 0; i < kv.length; i += 2) {
			row.set((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	/** conds: field, condition, value triples. */
	private static DynamicObject scheme(String type, long id, String enable, String created, String... conds) {
		// Saves the scheme at once; conds must come in threes, otherwise the last incomplete
		// triple fails on its index.
		DynamicObject s = row(type, "id", id, "enable", enable, "createtime", java.sql.Date.valueOf(created), "name", "s" + id);
		for (int i = 0; i < conds.length; i += 3) {
			s.getDynamicObjectCollection("c_entry").add(row("c_entry", "field", conds[i], "condition", conds[i + 1], "clargevalue_tag", conds[i + 2]));
		}
		SaveServiceHelper.save(new DynamicObject[] { s });
		return s;
	}

	private static DynamicObject bill(String type) {
		// These are the two values the conditions test: org id 100 and asstacttype bd_supplier.
		return row(type, "id", 1L, "org", row("bos_org", "id", 100L), "asstacttype", "bd_supplier");
	}

	/**
	 * Order is kept when a test checks ranking and sorted when only membership counts.
	 */
	private static String ids(DynamicObject[] rows, boolean sort) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject r : rows) {
			ids.add(r.getLong("id"));
		}
		if (sort) {
			Collections.sort(ids);
		}
		return ids.toString();
	}

	private static boolean match(String... conds) {
		// Matches against an explicit one-scheme array holding an enabled scheme, so only the
		// given conditions decide; a match gives a non-null result.
		return matchSingleScheme(bill("ap_finapbill"), new DynamicObject[] { scheme(AP, 9, "1", "2024-01-01", conds) }) != null;
	}

	@Test
	void matchesEarliestEnabledSchemeAndItsDimensions() {
		// Scheme 3 is oldest but disabled and scheme 1 is newest, so the expected match is scheme
		// 2, whose org = 100 condition holds.
		scheme(AP, 1, "1", "2024-03-01");
		DynamicObject s2 = scheme(AP, 2, "1", "2024-02-01", "org", "=", "100");
		// This pair is added after the save, and the dimension map read from the match is still
		// expected to contain it.
		s2.getDynamicObjectCollection("d_entry").add(row("d_entry", "detailkey", "material", "plankey", "planmaterial"));
		scheme(AP, 3, "0", "2024-01-01");
		DynamicObject match = matchSingleScheme(bill("ap_finapbill"));
		assertEquals(2L, match.getLong("id"));
		assertEquals("{material=planmaterial}", getDimensionMapByScheme(match).toString());
	}

	@Test
	void dimensionKeysAndMaps() {
		// Scheme 6 is saved too, so lookups by id 5 must pick the right row.
		scheme(AR, 6, "1", "2024-01-01");
		DynamicObject s = scheme(AR, 5, "1", "2024-01-01");
		for (String[] d : new String[][] { { "e_material", "p_material" }, { "e_org", "p_org" }, { "e_material", "p_mat2" } }) {
			s.getDynamicObjectCollection("d_entry").add(row("d_entry", "detailkey", d[0], "plankey", d[1]));
		}
		// Keys keep every pair in entry order, duplicates included; the map keeps the last plan
		// key for a repeated detail key, so e_material maps to p_mat2.
		String keys = "[e_material, e_org, e_material]";
		String map = "{e_material=p_mat2, e_org=p_org}";
		assertEquals(keys, getDimensionsBySchemeId(5L, EntityMetadataCache.getDataEntityType(AR)).toString());
		assertEquals(keys, getDimensionsByScheme(s).toString());
		// TreeMap fixes key order so toString can be compared.
		assertEquals(map, new TreeMap<>(getDimensionMapBySchemeId(5L, EntityMetadataCache.getDataEntityType(AR))).toString());
		assertEquals(map, new TreeMap<>(getDimensionMapByScheme(s)).toString());
	}

	@Test
	void allAndEnabledSchemes() {
		scheme(AR, 1, "1", "2024-03-01");
		scheme(AR, 2, "0", "2024-01-01");
		scheme(AR, 3, "1", "2024-02-01");
		scheme(AP, 4, "1", "2024-01-01");
		// getAllSchemes returns disabled schemes too, and its flag selects AR (true) or AP
		// (false).
		assertEquals("[1, 2, 3]", ids(getAllSchemes(true), true));
		assertEquals("[4]", ids(getAllSchemes(false), true));
		// Matching drops disabled scheme 2 and ranks by createtime: 3 (February) comes before 1
		// (March). This holds whether the bill row or the entity name and org id is given.
		assertEquals("[3, 1]", ids(getMatchSchemes(bill("ar_finarbill")), false));
		assertEquals("[3, 1]", ids(getMatchSchemes("ar_finarbill", 100L), false));
		assertEquals("[4]", ids(getMatchSchemes("ap_finapbill", 100L), false));
	}

	@Test
	void matchRules() {
		assertTrue(match("org", "=", "100", "asstacttype", "=", "bd_supplier"));
		assertFalse(match("org", "=", "10"));
		assertFalse(match("org", "=", "100", "asstacttype", "=", "bd_customer"));
		// For in, the value text is a comma list. 1100 is also expected to match org 100. An empty
		// list does not match settlementtype, which the bill does not set.
		assertTrue(match("org", "in", "200,100"));
		assertTrue(match("org", "in", "1100"));
		assertFalse(match("org", "in", "200,300"));
		assertFalse(match("settlementtype", "in", ""));
		// A scheme without conditions matches the bill.
		assertTrue(match());
		DynamicObject[] schemes = { scheme(AP, 1, "1", "2024-01-01", "org", "=", "1"), scheme(AP, 2, "1", "2024-01-01"), scheme(AP, 3, "1", "2024-01-01") };
		// With equal createtimes, the first scheme in array order that matches wins: 1 fails org =
		// 1, so 2 is chosen; with only scheme 1 there is no match.
		assertEquals(2L, matchSingleScheme(bill("ap_finapbill"), schemes).getLong("id"));
		assertNull(matchSingleScheme(bill("ap_finapbill"), new DynamicObject[] { schemes[0] }));
	}
}
