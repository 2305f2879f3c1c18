/*
 * Checks the plug-in that fills AR financial bills converted from sales orders. It covers the
 * receiving org, currency and rate, and how each row is completed from whichever of unit price,
 * tax unit price, amount or total is given. It also covers local amounts by quotation, tax code
 * from material, unit conversion, and payment plans grouped by a split scheme. Each case builds
 * bills on the ConvertFixture data, adds a row and converts. Amounts are compared by value, so
 * their scale does not matter.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;

class BillToFinArConvertPluginTest extends ConvertFixture {

	private DynamicObject arBill(Object... kv) {
		return bill("ar_finarbill", customer, kv);
	}

	/** Adds one entry row to the bill and converts it from a sales order. */
	private static DynamicObject ar(DynamicObject bill, Object... entryKv) {
		add(bill, "entry", entryKv);
		return convert(new BillToFinArConvertPlugin(), "sm_salorder", "ar_finarbill", rule(), bill);
	}

	private static DynamicObject e0(DynamicObject bill) {
		return entry(bill, "entry", 0);
	}

	/** Entry and header: amount, tax, receivable (price-tax total). */
	private static void totals(DynamicObject bill, String amount, String tax, String total) {
		amt(e0(bill), "e_amount", amount, "e_tax", tax, "e_recamount", total);
		amt(bill, "amount", amount, "tax", tax, "recamount", total);
	}

	@Test
	void arConversion() {
		DynamicObject bill = arBill("paycond", recCond);
		// An existing row of 3 x 250 at 6% (750, 45, 795) sits before the row ar adds (1000, 130,
		// 1130), so header totals are 1750, 175 and 1925. In CNY the rate is 1 and local figures
		// equal the foreign ones.
		add(bill, "entry", "e_quantity", 3, "e_unitprice", 250, "e_taxrate", 6);
		ar(bill, "e_quantity", 10, "e_unitprice", 100, "e_taxrate", 13);
		// No recorg was given, so the bill's fund org 10 is set.
		assertSame(org, bill.get("recorg"));
		assertTrue(bill.getBoolean("relationpay"));
		assertSame(cny, bill.get("basecurrency"));
		assertSame(rateTable, bill.get("exratetable"));
		assertEquals("0", bill.getString("quotation"));
		amt(e0(bill), "e_amount", "750", "e_tax", "45", "e_recamount", "795", "e_reclocalamt", "795");
		amt(bill, "exchangerate", "1", "amount", "1750", "tax", "175", "recamount", "1925", "localamt", "1750",
				"reclocalamt", "1925", "taxlocamt", "175", "unsettleamount", "1925");
		// 30% and 70% of 1925 give 577.50 and 1347.50, due on the bill date and 30 days later.
		assertEquals("577.50/577.50@2024-01-10, 1347.50/1347.50@2024-02-09", plan(bill));
		assertEquals(d("2024-02-09"), bill.getDate("duedate"));
		assertEquals(BIZ, bill.getDate("bookdate"));
	}

	@Test
	void priceCalculators() {
		// Tax-exclusive price 100 gives amount 1000, tax 130, total 1130 and tax unit price 100 x
		// 1.13 = 113.
		DynamicObject b = ar(arBill(), "e_quantity", 10, "e_unitprice", 100, "e_taxrate", 13);
		totals(b, "1000", "130", "1130");
		amt(e0(b), "e_taxunitprice", "113");
		// Tax-inclusive price 113 with 10% off gives actual tax price 101.7, total 1017 and
		// discount 113 (10% of 1130). Then amount is 1017 / 1.13 = 900, tax 117 and unit price 113
		// / 1.13 = 100.
		b = ar(arBill("isincludetax", true), "e_quantity", 10, "e_taxunitprice", 113, "e_taxrate", 13,
				"e_discountmode", "PERCENT", "e_discountrate", 10);
		totals(b, "900", "117", "1017");
		amt(e0(b), "e_acttaxunitprice", "101.7", "e_discountamount", "113", "e_unitprice", "100");
		// From a tax-inclusive total of 1130: amount 1000, tax 130 and tax unit price 1130 / 10 =
		// 113.
		b = ar(arBill("isincludetax", true, "ispricetotal", true), "e_quantity", 10, "e_recamount", 1130, "e_taxrate", 13);
		totals(b, "1000", "130", "1130");
		amt(e0(b), "e_taxunitprice", "113");
		// From a tax-exclusive amount of 1000: unit price 100, total 1130 and tax unit price 113.
		b = ar(arBill("ispricetotal", true), "e_quantity", 10, "e_amount", 1000, "e_taxrate", 13);
		totals(b, "1000", "130", "1130");
		amt(e0(b), "e_unitprice", "100", "e_taxunitprice", "113");
		// A per-unit discount of 5 on 10 units at 100 gives actual price 95, discount 50, amount
		// 950, tax 123.5 and total 1073.5.
		b = ar(arBill(), "e_quantity", 10, "e_unitprice", 100, "e_taxrate", 13, "e_discountmode", "PERUNIT",
				"e_discountrate", 5);
		totals(b, "950", "123.5", "1073.5");
		amt(e0(b), "e_actunitprice", "95", "e_discountamount", "50");
	}

	@Test
	void foreignCurrencyByQuotation() {
		// Quotation 0 multiplies by the rate: 1000 x 7 = 7000, 1130 x 7 = 7910 and 130 x 7 = 910.
		DynamicObject b = ar(arBill("currency", usd, "exchangerate", 7, "quotation", "0"), "e_quantity", 10,
				"e_unitprice", 100, "e_taxrate", 13);
		amt(e0(b), "e_localamt", "7000", "e_reclocalamt", "7910", "e_taxlocalamt", "910");
		amt(b, "localamt", "7000", "reclocalamt", "7910", "taxlocamt", "910", "recamount", "1130");
		// Quotation 1 divides by the rate: 1000 / 7 = 142.86, 1130 / 7 = 161.43 and 130 / 7 =
		// 18.57, while the foreign receivable stays 1130.
		b = ar(arBill("currency", usd, "exchangerate", 7, "quotation", "1"), "e_quantity", 10, "e_unitprice", 100,
				"e_taxrate", 13);
		amt(e0(b), "e_localamt", "142.86", "e_reclocalamt", "161.43", "e_taxlocalamt", "18.57");
		amt(b, "localamt", "142.86", "reclocalamt", "161.43", "taxlocamt", "18.57", "recamount", "1130");
	}

	@Test
	void recOrgFundOrgFallback() {
		// A fund org given as recorg stays. Org2 is not a fund org, so it is replaced by the
		// bill's org 10. Once org 10 is not a fund org either, recorg is cleared.
		DynamicObject fund = save(row("bos_org", "id", 12L, "fisbankroll", true));
		assertSame(fund, ar(arBill("recorg", fund)).get("recorg"));
		assertSame(org, ar(arBill("recorg", org2)).get("recorg"));
		org.set("fisbankroll", false);
		assertNull(ar(arBill("recorg", org2)).get("recorg"));
	}

	@Test
	void taxCodeAndRateFromMaterial() {
		// With needtax set on the org, the row takes the material's tax code and its rate 9 over
		// the given 13, so tax is 90 and the total 1090.
		org.set("needtax", true);
		DynamicObject b = ar(arBill(), "e_material", material, "e_quantity", 10, "e_unitprice", 100, "e_taxrate", 13);
		assertSame(taxCode, e0(b).get("e_taxcode"));
		amt(e0(b), "e_taxrate", "9");
		totals(b, "1000", "90", "1090");
	}

	@Test
	void unitConversionAndBaseQty() {
		DynamicObject box = row("bd_measureunits", "id", 91L);
		// One box converts to the base unit as 1/3. The coefficient is kept to ten places, and 10
		// / 3 rounded to the unit's precision 2 gives base quantity 3.33; the unverified base
		// quantity matches.
		save(row("bd_measureunitconv", "id", 97L, "material", material, "measureunit", box, "desmuid", unit,
				"numerator", 1, "denominator", 3));
		DynamicObject b = ar(arBill(), "e_material", material, "e_measureunit", box, "e_quantity", 10);
		assertSame(unit, e0(b).get("e_baseunit"));
		amt(e0(b), "e_unitcoefficient", "0.3333333333", "e_baseunitqty", "3.33", "e_unverifybaseqty", "3.33");
	}

	@Test
	void exRateMappedMustBeAboveZero() {
		DynamicObject b = arBill("currency", usd);
		// With a rule mapping exchangerate from the source field, a USD bill with no rate fails
		// with a message naming bill B-001. Without that mapping, the same bill takes rate 7 from
		// the table.
		KDBizException e = assertThrows(KDBizException.class, () -> convert(new BillToFinArConvertPlugin(),
				"sm_salorder", "ar_finarbill", rule(new FieldMapItem("exchangerate", "SourceField", "exchangerate", null)), b));
		assertTrue(e.getMessage().contains("B-001"), e.getMessage());
		amt(ar(b), "exchangerate", "7");
	}

	@Test
	void splitSchemePlanRows() {
		DynamicObject scheme = row("ar_plansplit_scheme", "id", 70L, "enable", "1", "createtime", BIZ);
		add(scheme, "d_entry", "detailkey", "e_material", "plankey", "p_material");
		add(scheme, "c_entry", "field", "currency", "condition", "=", "clargevalue_tag", "1");
		save(scheme);
		DynamicObject other = save(row("bd_material", "id", 81L, "baseunit", unit));
		DynamicObject b = arBill("paycond", recCond);
		add(b, "entry", "e_material", material, "e_quantity", 10, "e_unitprice", 100, "e_taxrate", 13);
		add(b, "entry", "e_material", other, "e_quantity", 3, "e_unitprice", 250, "e_taxrate", 6);
		// Material 80 has rows of 1130 and 565, 1695 in all; material 81 has 795; together they
		// make 2490. Each material group is split 30%/70%: 508.50 and 1186.50 for 80, 238.50 and
		// 556.50 for 81.
		ar(b, "e_material", material, "e_quantity", 5, "e_unitprice", 100, "e_taxrate", 13);
		assertSame(scheme, b.get("splitscheme"));
		amt(b, "recamount", "2490");
		assertEquals("508.50/508.50@2024-01-10 80, 1186.50/1186.50@2024-02-09 80, "
				+ "238.50/238.50@2024-01-10 81, 556.50/556.50@2024-02-09 81", plan(b, "p_material"));
		// A due date set by the rule gives one row a group on it; a priced gift line adds nothing to its group.
		b = arBill("paycond", recCond, "ispricetotal", true, "duedate", d("2024-03-01"));
		add(b, "entry", "e_material", material, "e_ispresent", true, "e_quantity", 1, "e_unitprice", 50,
				"e_amount", 50, "e_recamount", 56.5);
		add(b, "entry", "e_material", material, "e_quantity", 10, "e_amount", 1000, "e_taxrate", 13);
		add(b, "entry", "e_material", other, "e_quantity", 3, "e_amount", 750, "e_taxrate", 6);
		convert(new BillToFinArConvertPlugin(), "sm_salorder", "ar_finarbill",
				rule(new FieldMapItem("duedate", "SourceField", "duedate", null)), b);
		// Material 80 gives 1130 and material 81 gives 795, for 1925; each group is a single
		// full-amount row at 2024-03-01.
		amt(b, "recamount", "1925");
		assertEquals("1130.00/1130.00@2024-03-01 80, 795.00/795.00@2024-03-01 81", plan(b, "p_material"));
	}

	@Test
	void amountControlledPerUnitDiscountTaxExclusive() {
		// Converted from an AR business bill with a receipt property based on amount, the row
		// keeps its given discount figures: 5 off each of 10 units at 100 gives actual price 95
		// and discount 50.
		DynamicObject b = arBill("payproperty", row("bd_recproperty", "isbasedonamt", true));
		add(b, "entry", "e_quantity", 10, "e_unitprice", 100, "e_taxunitprice", 113, "e_taxrate", 13, "e_amount", 950,
				"e_discountmode", "PERUNIT", "e_discountrate", 5, "e_discountamount", 50);
		convert(new BillToFinArConvertPlugin(), "ar_busbill", "ar_finarbill", rule(), b);
		amt(e0(b), "e_discountrate", "5", "e_unitprice", "100", "e_actunitprice", "95", "e_discountamount", "50");
	}
}
