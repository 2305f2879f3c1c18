/*
 * Serializable invoice lookup result that carries no fields beyond serialVersionUID.
 */
package kd.bos.ext.fi.invoice.param;

import java.io.Serializable;

/**
 * 查发票结果
 *
 */
public class InvoiceResult implements Serializable {

	private static final long serialVersionUID = 1L;
}
