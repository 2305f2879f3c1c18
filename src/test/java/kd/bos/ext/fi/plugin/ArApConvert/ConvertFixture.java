package kd.bos.ext.fi.plugin.ArApConvert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The world of the conversion tests, stored afresh for each test: org 10 (a fund org, general taxpayer), org2 (not a
 * fund org), CNY base currency and USD (bd_exrate 6.5, 7 from 2024-01-01, 7.2 from 2024-02-01), ar_init/ap_init with
 * the current period from 2024-01-01, a customer and a supplier with business partners, conditions of 30% at 0 days
 * and 70% at 30 days, and a material with base unit and tax code (9%).
 */
abstract class ConvertFixture {

	static final Date BIZ = d("2024-01-10");

	{
		SaveServiceHelper.clear();
	}

	final DynamicObject cny = save(row("bd_currency", "id", 1L, "amtprecision", 2));
	final DynamicObject usd = save(row("bd_currency", "id", 2L, "amtprecision", 2));
	final DynamicObject org = save(row("bos_org", "id", 10L, "fisbankroll", true, "taxpayertype", "1"));
	final DynamicObject org2 = save(row("bos_org", "id", 11L, "fisbankroll", false));
	final DynamicObject rateTable = row("bd_exratetable", "id", 50L);
	final DynamicObject customer = save(row("bd_customer", "id", 20L, "bizpartner", row("bd_bizpartner", "id", 25L)));
	final DynamicObject supplier = save(row("bd_supplier", "id", 21L, "bizpartner", row("bd_bizpartner", "id", 26L),
			"paymentcurrency", cny));
	final DynamicObject bankA = row("bd_bank", "id", 31L), bankB = row("bd_bank", "id", 32L);
	final DynamicObject recCond = condition("bd_reccondition", 60L, "C");
	final DynamicObject payCond = condition("bd_paycondition", 61L, "D");
	final DynamicObject unit = save(row("bd_measureunits", "id", 90L, "precision", 2));
	final DynamicObject taxCode = save(row("bd_taxcode", "id", 95L, "taxrate", 9));
	final DynamicObject material = save(row("bd_material", "id", 80L, "baseunit", unit, "taxcode", taxCode));

	{
		DynamicObject period = row("bd_period", "id", 30L, "begindate", d("2024-01-01"));
		for (String init : new String[] { "ar_init", "ap_init" }) {
			save(row(init, "id", 40L, "org", org, "standardcurrency", cny, "exratetable", rateTable,
					"curperiod", period));
		}
		String[][] rates = { { "6.5", "2023-06-01" }, { "7", "2024-01-01" }, { "7.2", "2024-02-01" } };
		for (int i = 0; i < rates.length; i++) {
			save(row("bd_exrate", "id", 500L + i, "exratetable", rateTable, "orgcur", cny, "cur", usd, "excval",
					new BigDecimal(rates[i][0]), "effectdate", d(rates[i][1])));
		}
		add(supplier, "entry_bank", "bankaccount", "A", "bank", bankA, "isdefault_bank", false);
		add(supplier, "entry_bank", "bankaccount", "B", "bank", bankB, "isdefault_bank", true);
	}

	static Date d(String day) {
		return java.sql.Date.valueOf(day);
	}

	static DynamicObject row(String type, Object... kv) {
		return set(new DynamicObject(EntityMetadataCache.getDataEntityType(type)), kv);
	}

	static DynamicObject set(DynamicObject row, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			row.set((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	static DynamicObject save(DynamicObject row) {
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	/** Adds a row to an entry of parent, of that entry's row type. */
	static DynamicObject add(DynamicObject parent, String entry, Object... kv) {
		DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(parent.getDataEntityType().getName())
				.findProperty(entry).getDynamicCollectionItemPropertyType());
		parent.getDynamicObjectCollection(entry).add(row);
		return set(row, kv);
	}

	private static DynamicObject condition(String type, long id, String calculateTime) {
		DynamicObject c = row(type, "id", id, "calculatetime", calculateTime);
		add(c, "entry", "rate", 30, "days", 0);
		add(c, "entry", "rate", 70, "days", 30);
		return save(c);
	}

	/** A bill of org 10 in CNY dated BIZ; kv sets more fields. */
	DynamicObject bill(String type, DynamicObject asstact, Object... kv) {
		DynamicObject bill = row(type, "id", 100L, "billno", "B-001", "org", org, "asstact", asstact, "currency", cny,
				"bizdate", BIZ);
		return set(bill, kv);
	}

	static ConvertRuleElement rule(FieldMapItem... maps) {
		ConvertRuleElement rule = new ConvertRuleElement();
		rule.getFieldMapPolicy().getFieldMaps().addAll(Arrays.asList(maps));
		return rule;
	}

	/** Runs the plug-in as the platform does on bills converted from src to tgt; gives the first bill. */
	static DynamicObject convert(AbstractConvertPlugIn plugin, String src, String tgt, ConvertRuleElement rule,
			DynamicObject... bills) {
		plugin.setSrcMainType(EntityMetadataCache.getDataEntityType(src));
		plugin.setTgtMainType(EntityMetadataCache.getDataEntityType(tgt));
		plugin.setRule(rule);
		plugin.initVariable(new InitVariableEventArgs());
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		for (DynamicObject bill : bills) {
			set.add(tgt, bill);
		}
		plugin.afterConvert(new AfterConvertEventArgs(set));
		return bills[0];
	}

	/** Checks field/figure pairs by value. */
	static void amt(DynamicObject row, String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			BigDecimal actual = row.getBigDecimal(kv[i]);
			assertEquals(0, new BigDecimal(kv[i + 1]).compareTo(actual), kv[i] + " was " + actual);
		}
	}

	static DynamicObject entry(DynamicObject bill, String entry, int i) {
		return bill.getDynamicObjectCollection(entry).get(i);
	}

	/** The plan rows as "amount/local@due date", each followed by the values of keys. */
	static String plan(DynamicObject bill, String... keys) {
		StringBuilder s = new StringBuilder();
		for (DynamicObject p : bill.getDynamicObjectCollection("planentity")) {
			s.append(s.length() == 0 ? "" : ", ").append(p.getBigDecimal("planpricetax").toPlainString()).append('/')
					.append(p.getBigDecimal("planpricetaxloc").toPlainString())
					.append(String.format("@%tF", p.getDate("planduedate")));
			for (String key : keys) {
				s.append(' ').append(p.getLong(key));
			}
		}
		return s.toString();
	}
}
