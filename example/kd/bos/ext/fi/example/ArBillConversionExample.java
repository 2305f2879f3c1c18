/*
 * Runs one receivable conversion on in-memory data and prints what it produced. main saves the
 * base rows first (currency, organization, customer, period, AR init and a two-row receipt
 * condition), then builds the target bill with two detail rows. It wires BillToFinArConvertPlugin
 * with source and target types and a rule, and calls initVariable before afterConvert. The prints
 * then read the header totals, each detail row, each plan row and the due and book dates from that
 * same bill object. row and entryRow build empty objects from entity metadata, so every field set
 * on them must exist on that entity.
 */
package kd.bos.ext.fi.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.BillToFinArConvertPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the platform for one conversion: an AR business bill (ar_busbill) pushed down to a finance
 * receivable (ar_finarbill). It puts the rows the conversion reads in the stand-in's store, builds
 * the target bill as the conversion leaves it, runs BillToFinArConvertPlugin and prints the result.
 */
public class ArBillConversionExample {

    /**
     * One shared formatter parses the inputs and formats the output; SimpleDateFormat keeps
     * mutable state, and only main's single thread uses it.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        DynamicObject currency = row("bd_currency", 1L);
        // Code that reads currency.amtprecision, such as PlanSplitAndBuilder, rounds this
        // currency's amounts to this scale.
        currency.set("amtprecision", 2);
        DynamicObject org = row("bos_org", 10L);
        org.set("name", "华东销售公司");
        org.set("fisbankroll", true);
        DynamicObject customer = row("bd_customer", 20L);
        customer.set("name", "远洋贸易");
        DynamicObject period = row("bd_period", 30L);
        period.set("begindate", DAY.parse("2026-12-01"));
        DynamicObject init = row("ar_init", 40L);
        init.set("org", org);
        // The same currency row later becomes the bill's currency, so the bill's currency and the
        // init's standard currency share one id.
        init.set("standardcurrency", currency);
        init.set("curperiod", period);
        // 收款条件：30% 当天，70% 30 天后，按应收单业务日期（别名 C）起算
        DynamicObject condition = row("bd_reccondition", 50L);
        condition.set("calculatetime", "C");
        // Rate is a percentage and days is an offset from the base date; 30 and 70 together cover
        // the whole amount.
        addConditionRow(condition, 30, 0);
        addConditionRow(condition, 70, 30);
        // These rows are saved before the conversion runs, so lookups by id or by organization,
        // such as BookDateHelper's ar_init query, can find them.
        SaveServiceHelper.save(new DynamicObject[] {currency, org, customer, period, init, condition});

        DynamicObject bill = row("ar_finarbill", 100L);
        bill.set("billno", "AR-0001");
        bill.set("org", org);
        bill.set("asstact", customer);
        bill.set("currency", currency);
        bill.set("paycond", condition);
        bill.set("bizdate", DAY.parse("2026-12-10"));
        // Passing strings keeps the values exact in BigDecimal: the two rows are 10 × 100 at 13%
        // and 3 × 250 at 6%.
        addEntry(bill, "10", "100", "13");
        addEntry(bill, "3", "250", "6");

        BillToFinArConvertPlugin plugin = new BillToFinArConvertPlugin();
        plugin.setSrcMainType(EntityMetadataCache.getDataEntityType("ar_busbill"));
        plugin.setTgtMainType(EntityMetadataCache.getDataEntityType("ar_finarbill"));
        plugin.setRule(new ConvertRuleElement());
        plugin.initVariable(new InitVariableEventArgs());
        // The set holds only this bill, under the ar_finarbill key.
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        targets.add("ar_finarbill", bill);
        plugin.afterConvert(new AfterConvertEventArgs(targets));

        System.out.printf("bill %s: amount %s, tax %s, recamount %s, local %s, exchange rate %s%n",
                bill.getString("billno"), bill.getBigDecimal("amount"), bill.getBigDecimal("tax"),
                bill.getBigDecimal("recamount"), bill.getBigDecimal("reclocalamt"), bill.getBigDecimal("exchangerate"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            // stripTrailingZeros followed by toPlainString prints a price of 100 as 100, where
            // stripTrailingZeros alone would print 1E+2.
            System.out.printf("  entry: qty %s x %s at %s%%: amount %s, tax %s, total %s%n",
                    entry.getBigDecimal("e_quantity"), entry.getBigDecimal("e_unitprice").stripTrailingZeros().toPlainString(),
                    entry.getBigDecimal("e_taxrate"), entry.getBigDecimal("e_amount"), entry.getBigDecimal("e_tax"),
                    entry.getBigDecimal("e_recamount"));
        }
        for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
            System.out.printf("  plan %d: %s due %s%n", plan.getInt("seq"), plan.getBigDecimal("planpricetax"),
                    DAY.format(plan.getDate("planduedate")));
        }
        // Neither duedate nor bookdate is set above, so these prints rely on the conversion
        // filling both.
        System.out.printf("due date %s, book date %s%n", DAY.format(bill.getDate("duedate")),
                DAY.format(bill.getDate("bookdate")));
    }

    private static DynamicObject row(String entity, long id) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        row.set("id", id);
        return row;
    }

    private static DynamicObject entryRow(String entity, String entryName) {
        // The cast requires entryName to name an entry property on the entity.
        return new DynamicObject(((EntryProp) EntityMetadataCache.getDataEntityType(entity).findProperty(entryName))
                .getDynamicCollectionItemPropertyType());
    }

    private static void addConditionRow(DynamicObject condition, int rate, int days) {
        DynamicObject conditionRow = entryRow("bd_reccondition", "entry");
        conditionRow.set("rate", new BigDecimal(rate));
        conditionRow.set("days", days);
        condition.getDynamicObjectCollection("entry").add(conditionRow);
    }

    private static void addEntry(DynamicObject bill, String qty, String unitPrice, String taxRate) {
        DynamicObject entry = entryRow("ar_finarbill", "entry");
        entry.set("e_quantity", new BigDecimal(qty));
        entry.set("e_unitprice", new BigDecimal(unitPrice));
        entry.set("e_taxrate", new BigDecimal(taxRate));
        bill.getDynamicObjectCollection("entry").add(entry);
    }
}
