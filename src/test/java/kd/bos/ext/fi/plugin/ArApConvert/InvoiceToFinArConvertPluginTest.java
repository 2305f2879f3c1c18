/*
 * Checks the plug-in that fills AR financial bills converted from AR invoices. fromInvoice builds
 * a bill that already holds the invoice's figures, at rate 7 of its own rate table. The tests
 * check which fields the plug-in keeps and which it derives. They also check that a bill without
 * org in the same batch does not stop the rest.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InvoiceToFinArConvertPluginTest extends ConvertFixture {

	private final DynamicObject invoiceTable = row("bd_exratetable", "id", 51L);

	/** An invoice's receivable at rate 7 of its own rate table: a sold row, a gift row and a row without price. */
	private DynamicObject fromInvoice(DynamicObject recorg, DynamicObject currency, String quotation) {
		DynamicObject b = bill("ar_finarbill", customer, "recorg", recorg, "currency", currency, "exchangerate", 7,
				"quotation", quotation, "exratetable", invoiceTable, "paycond", recCond, "ispricetotal", true);
		add(b, "entry", "e_quantity", 10, "e_unitprice", 100, "e_taxunitprice", 113, "e_amount", 1000, "e_tax", 130,
				"e_recamount", 1130, "e_localamt", 7000, "e_reclocalamt", 7910);
		add(b, "entry", "e_ispresent", true, "e_quantity", 2, "e_unitprice", 50, "e_amount", 100, "e_recamount", 113);
		add(b, "entry", "e_quantity", 1);
		return b;
	}

	@Test
	void invoiceConversion() {
		// recorg org2 is not a fund org, so it is cleared, while fund org 12 stays; the invoice's
		// own rate table and rate are kept.
		DynamicObject fund = save(row("bos_org", "id", 12L, "fisbankroll", true));
		DynamicObject a = fromInvoice(org2, usd, "0"), b = fromInvoice(fund, cny, "1");
		convert(new InvoiceToFinArConvertPlugin(), "ar_invoice", "ar_finarbill", rule(), a, b);
		assertNull(a.get("recorg"));
		assertSame(fund, b.get("recorg"));
		assertSame(invoiceTable, a.get("exratetable"));
		assertSame(cny, a.get("basecurrency"));
		// The gift row's 113 is left out, so the receivable, unsettled and invoiced amounts are
		// all 1130; tax in local currency is 130 x 7 = 910.
		amt(a, "exchangerate", "7", "recamount", "1130", "amount", "1000", "tax", "130", "localamt", "7000",
				"reclocalamt", "7910", "taxlocamt", "910", "unsettleamount", "1130", "invoicedamt", "1130");
		amt(entry(a, "entry", 0), "e_taxlocalamt", "910", "e_invoicedqty", "10", "e_uninvoicedqty", "0",
				"e_unsettleamt", "1130");
		assertFalse(entry(a, "entry", 0).getBoolean("e_ispresent"));
		// The gift row is fully invoiced at quantity 2 but leaves nothing unsettled.
		amt(entry(a, "entry", 1), "e_invoicedqty", "2", "e_uninvoicedqty", "0", "e_unverifyqty", "2",
				"e_baseunitqty", "2", "e_unsettleamt", "0");
		// The row with no price is marked as a gift.
		assertTrue(entry(a, "entry", 2).getBoolean("e_ispresent"));
		// 30% and 70% of 1130 give 339 and 791, with local figures at times 7.
		assertEquals("339.00/2373.00@2024-01-10, 791.00/5537.00@2024-02-09", plan(a));
		assertEquals(d("2024-02-09"), a.getDate("duedate"));
		// Bill b is in CNY with quotation 1, so local tax is 130 / 7 = 18.57 while the rate stays
		// 7.
		amt(b, "exchangerate", "7", "taxlocamt", "18.57");
	}

	@Test
	void billWithoutOrgDoesNotStopBatch() {
		DynamicObject noOrg = bill("ar_finarbill", customer, "org", null), b = fromInvoice(org, cny, "0");
		convert(new InvoiceToFinArConvertPlugin(), "ar_invoice", "ar_finarbill", rule(), noOrg, b);
		amt(b, "recamount", "1130", "unsettleamount", "1130");
		assertEquals("339.00/2373.00@2024-01-10, 791.00/5537.00@2024-02-09", plan(b));
	}
}
