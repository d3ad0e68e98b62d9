/*
 * Holds a customer's code, name, level, points and password as public fields.
 */
package com.elnelor.struct;

public class CUSTOMER_INFO {
    public String customerName;
	public String customerCode;
	public int gender;
    public int customerLevel;
    public int points;
    public String password;
}
