/*
 * Holds one scan-to-pay transaction as public fields: its codes, payer and bank details, status
 * and a long timestamp.
 */
package com.elnelor.struct;

// ========================================================
// 扫码支付相关结构体
// ========================================================
public class SCAN_PAY_INFO {
    public int payFlag;
    public int payType;
    public String transId;
	public String scanCode;
	public String merchantId;
	/**
	 * The amount appears three times, as the ints price and amountFen and as amountText; nothing
	 * here keeps them in step.
	 */
	public int price;
    public String amountText;
	public int amountFen;
    public int status;
    public long timestamp;
    public String payMethod;
	public String bankName;
	public String payAccount;
	public String payerName;
	public String payTime;
	public String payRemark;
	public String payMemo;
	public int points;
    public String password;
	public String url;
	public String payCode;
}
