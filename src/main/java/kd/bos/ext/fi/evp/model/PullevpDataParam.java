/*
 * Mutable parameter bean carrying a bill type, a set of bill ids and an accounting org id.
 * BizevpDataErImpl reads the first two and logs the whole object through toString.
 */
package kd.bos.ext.fi.evp.model;

import java.util.Set;

/**
 * PullevpData参数
 * 
 *
 */
public class PullevpDataParam {

	private String billType;

	private Set<Long> billIds;

	private Long accorgid;

	public PullevpDataParam() {
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public Set<Long> getBillIds() {
		return billIds;
	}

	public void setBillIds(Set<Long> billIds) {
		this.billIds = billIds;
	}

	public Long getAccorgid() {
		return accorgid;
	}

	public void setAccorgid(Long accorgid) {
		this.accorgid = accorgid;
	}

	@Override
	public String toString() {
		// Prints all three fields, including null ones, as used in the service log line.
		return "PullevpDataParam [billType=" + billType + ", billIds=" + billIds + ", accorgid=" + accorgid + "]";
	}

}
