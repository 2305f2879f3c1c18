/*
 * Checks the plug-in that fills AP financial bills converted from AP business bills, on the data
 * ConvertFixture stores. Each test builds a target bill by hand; ap adds a 10 x 100 row at 13% and
 * runs initVariable and afterConvert through convert. The assertions read what the plug-in writes:
 * payment org, currency and rate fields, row and header amounts, plan rows, invoice business type,
 * tax deduction and payee bank.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BillToFinApConvertPluginTest extends ConvertFixture {

	/**
	 * sp4 holds invoice category 200, the supplier's own category; sp2 holds no category and is
	 * what a category matching no type falls back to.
	 */
	private final DynamicObject sp4 = bizType(100004L, 200L), sp2 = bizType(100002L);

	{
		supplier.set("invoicecategory", row("bd_invoicetype", "id", 200L));
	}

	/** An invoice business type of the org business type 83bfebc8000002ac holding those invoice categories. */
	private static DynamicObject bizType(long id, long... categories) {
		DynamicObject t = row("bd_invoicebiztype", "id", id);
		add(t, "mulbiz", "fbasedataid", row("bos_orgbiztype", "id", "83bfebc8000002ac"));
		for (long category : categories) {
			add(t, "mulinvoicetype", "fbasedataid", row("bd_invoicetype", "id", category));
		}
		return save(t);
	}

	/** Adds a row of 10 at 100 (13%) and converts the bill from ap_busbill. */
	private DynamicObject ap(DynamicObject bill) {
		add(bill, "detailentry", "quantity", 10, "price", 100, "taxrate", 13);
		return convert(new BillToFinApConvertPlugin(), "ap_busbill", "ap_finapbill", rule(), bill);
	}

	@Test
	void apConversion() {
		// payorg org2 is not a fund org, so the plug-in replaces it with the bill's org 10.
		DynamicObject b = bill("ap_finapbill", supplier, "payorg", org2, "currency", usd, "paycond", payCond);
		add(b, "detailentry", "quantity", 3, "price", 250, "taxrate", 6);
		ap(b);
		assertSame(org, b.get("payorg"));
		assertTrue(b.getBoolean("relationpay"));
		assertSame(cny, b.get("basecurrency"));
		assertSame(rateTable, b.get("exratetable"));
		assertEquals("0", b.getString("quotation"));
		// Row 1 is the added 10 x 100 at 13%: 1000 + 130 = 1130, and 1130 x 7 = 7910 in the base
		// currency.
		amt(entry(b, "detailentry", 1), "e_amount", "1000", "e_tax", "130", "e_pricetaxtotal", "1130",
				"e_pricetaxtotalbase", "7910");
		// USD on the bill date 2024-01-10 takes rate 7, effective from 2024-01-01. The header sums
		// both rows: 750 + 1000 = 1750, 45 + 130 = 175, total 1925, and the base figures are these
		// times 7.
		amt(b, "exchangerate", "7", "amount", "1750", "tax", "175", "pricetaxtotal", "1925", "amountbase", "12250",
				"taxlocamt", "1225", "pricetaxtotalbase", "13475", "unsettleamount", "1925");
		// Conditions of 30% at 0 days and 70% at 30 days split 1925 into 577.50 due 2024-01-10 and
		// 1347.50 due 2024-02-09; that later date also becomes the bill's due date.
		assertEquals("577.50/4042.50@2024-01-10, 1347.50/9432.50@2024-02-09", plan(b));
		assertEquals("unfreeze", entry(b, "planentity", 0).getString("e_freezestate"));
		assertEquals(d("2024-02-09"), b.getDate("duedate"));
		// Supplier category 200 picks sp4, the general-taxpayer org makes tax deductible, and the
		// supplier's default bank row B gives the payee account and bank.
		assertSame(sp4, b.get("invoicebiztype"));
		assertTrue(b.getBoolean("istaxdeduction"));
		assertEquals("B", b.getString("payeebanknum"));
		assertSame(bankB, b.get("bebank"));
		assertSame(cny, b.get("paymentcurrency"));
		assertEquals(BIZ, b.getDate("bookdate"));
	}

	@Test
	void payeeBankFirstRowWithoutDefault() {
		// With no bank row marked default, the first row, A, is used.
		entry(supplier, "entry_bank", 1).set("isdefault_bank", false);
		DynamicObject b = ap(bill("ap_finapbill", supplier));
		assertEquals("A", b.getString("payeebanknum"));
		assertSame(bankA, b.get("bebank"));
	}

	@Test
	void splitSchemeKeepsTermsDate() {
		// An enabled split scheme maps the row material to p_material, so each plan row carries
		// material 80; 30% and 70% of 1130 give 339 and 791.
		DynamicObject scheme = row("ap_plansplit_scheme", "id", 71L, "enable", "1", "createtime", BIZ);
		add(scheme, "d_entry", "detailkey", "material", "plankey", "p_material");
		save(scheme);
		DynamicObject b = bill("ap_finapbill", supplier, "paycond", payCond);
		add(b, "detailentry", "material", material, "quantity", 10, "price", 100, "taxrate", 13);
		convert(new BillToFinApConvertPlugin(), "ap_busbill", "ap_finapbill", rule(), b);
		assertSame(scheme, b.get("splitscheme"));
		assertEquals(BIZ, b.getDate("termsdate"));
		assertEquals("339.00/339.00@2024-01-10 80, 791.00/791.00@2024-02-09 80", plan(b, "p_material"));
	}

	@Test
	void invoiceBizTypeFallbackAndTaxDeduction() {
		// Category 201 matches no business type, so sp2 is used. Once the org's taxpayertype is 2,
		// a bill that asked for tax deduction has it cleared.
		supplier.set("invoicecategory", row("bd_invoicetype", "id", 201L));
		DynamicObject b = ap(bill("ap_finapbill", supplier));
		assertSame(sp2, b.get("invoicebiztype"));
		assertTrue(b.getBoolean("istaxdeduction"));
		org.set("taxpayertype", "2");
		b = ap(bill("ap_finapbill", supplier, "istaxdeduction", true));
		assertSame(sp2, b.get("invoicebiztype"));
		assertFalse(b.getBoolean("istaxdeduction"));
	}

	@Test
	void billWithoutOrgDoesNotStopBatch() {
		// The bill without org comes first in the batch, yet the second bill is still fully
		// converted and both get the book date.
		DynamicObject noOrg = bill("ap_finapbill", supplier, "org", null), b = bill("ap_finapbill", supplier);
		add(noOrg, "detailentry", "quantity", 1, "price", 1);
		add(b, "detailentry", "quantity", 10, "price", 100, "taxrate", 13);
		convert(new BillToFinApConvertPlugin(), "ap_busbill", "ap_finapbill", rule(), noOrg, b);
		amt(b, "pricetaxtotal", "1130");
		assertEquals(BIZ, b.getDate("bookdate"));
		assertEquals(BIZ, noOrg.getDate("bookdate"));
	}

	@Test
	void amountControlledPerUnitDiscountTaxExclusive() {
		// With a payment property based on amount, the row's given discount figures stay: 5 off
		// each of 10 units at 100 gives actual price 95 and discount 50.
		DynamicObject b = bill("ap_finapbill", supplier, "payproperty", row("bd_payproperty", "isbasedonamt", true));
		add(b, "detailentry", "quantity", 10, "price", 100, "pricetax", 113, "taxrate", 13, "e_amount", 950,
				"discountmode", "PERUNIT", "discountrate", 5, "discountamount", 50);
		convert(new BillToFinApConvertPlugin(), "ap_busbill", "ap_finapbill", rule(), b);
		amt(entry(b, "detailentry", 0), "discountrate", "5", "price", "100", "actprice", "95", "discountamount", "50");
	}
}
