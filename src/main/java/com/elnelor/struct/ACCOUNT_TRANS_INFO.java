/*
 * Holds one account transaction as public fields; its amount is kept only as text.
 */
package com.elnelor.struct;

public class ACCOUNT_TRANS_INFO {
    public String transId;
    public String accountName;
    public String transType;
    public String transDate;
    public int status;
    public String remark;
	public String amountText;
}
