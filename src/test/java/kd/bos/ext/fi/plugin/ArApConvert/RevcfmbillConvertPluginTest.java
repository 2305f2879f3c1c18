/*
 * Runs RevcfmbillConvertPlugin over an ar_revcfmbill with helpers inherited from ConvertFixture.
 * It checks the confirmed, unconfirmed and local-currency amounts written on each entry row and
 * the header totals.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class RevcfmbillConvertPluginTest extends ConvertFixture {

	@Test
	void revcfmConversion() {
		DynamicObject b = bill("ar_revcfmbill", customer, "currency", usd, "exchangerate", 7, "bizdate", d("2023-12-20"));
		add(b, "entry", "e_amount", 1000, "e_localamt", 7000, "e_taxrate", 13, "e_quantity", 10, "e_confirmqty", 10);
		add(b, "entry", "e_amount", 200, "e_localamt", 1400, "e_taxrate", 13, "e_quantity", 4, "e_confirmqty", 2,
				"e_confirmrate", 50);
		convert(new RevcfmbillConvertPlugin(), "ar_finarbill", "ar_revcfmbill", rule(), b);
		// Row 0 sets no confirm rate and is expected at 100%: tax 1000×13% = 130, local tax
		// 7000×13% = 910, 1130 with tax or 7910 local, and unit price 1000/10 = 100.
		amt(entry(b, "entry", 0), "e_confirmrate", "100", "e_confirmamt", "1000", "e_confirmtax", "130",
				"e_confirmlocamt", "7000", "e_confirmloctax", "910", "e_cfmpricetax", "1130", "e_cfmpricetaxbase", "7910",
				"e_actunitprice", "100", "e_unrecqty", "10", "e_unrecbaseqty", "10", "e_recqty", "0", "e_recbaseqty", "0",
				"e_unrecamt", "1000", "e_recamt", "0");
		// Row 1 at 50%: 200 gives 100 with tax 13, and local 1400 gives 700 with tax 91. The unit
		// price is 200/4 = 50, and the unverified quantity is the confirmed 2.
		amt(entry(b, "entry", 1), "e_confirmrate", "50", "e_confirmamt", "100", "e_confirmtax", "13",
				"e_confirmlocamt", "700", "e_confirmloctax", "91", "e_unverifyamt", "100", "e_unverifyqty", "2",
				"e_unrecqty", "2", "e_unrecbaseqty", "2", "e_actunitprice", "50");
		// Header totals: confirmed 1000 + 100 = 1100, local confirmed 7000 + 700 = 7700, amount
		// 1000 + 200 = 1200, local 7000 + 1400 = 8400.
		amt(b, "confirmamt", "1100", "unverifyamt", "1100", "confirmlocamt", "7700", "amount", "1200", "localamt", "8400");
		// bookdate is expected at 2024-01-01, not the bizdate 2023-12-20.
		assertEquals(d("2024-01-01"), b.getDate("bookdate"));
	}

	@Test
	void lineWithoutQuantity() {
		DynamicObject b = bill("ar_revcfmbill", customer);
		add(b, "entry", "e_amount", 300, "e_taxrate", 13);
		convert(new RevcfmbillConvertPlugin(), "ar_finarbill", "ar_revcfmbill", rule(), b);
		// With no quantity the unit price is expected as 0, and tax is 300×13% = 39.
		amt(entry(b, "entry", 0), "e_actunitprice", "0", "e_confirmamt", "300", "e_confirmtax", "39");
		amt(b, "confirmamt", "300");
	}
}
