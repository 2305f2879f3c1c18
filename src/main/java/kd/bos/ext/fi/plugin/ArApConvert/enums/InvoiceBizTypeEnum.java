/*
 * Two invoice business types, each carrying the numeric id that getValue returns.
 */
package kd.bos.ext.fi.plugin.ArApConvert.enums;

/**
 * 发票业务类型（bd_invoicebiztype），value 为该类型的 id
 */
public enum InvoiceBizTypeEnum {

    SP00002_S(100002L),

    SP00004_S(100004L);

    private final long value;

    InvoiceBizTypeEnum(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
