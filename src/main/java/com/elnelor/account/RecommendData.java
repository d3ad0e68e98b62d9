/*
 * Holds one date string for the member's recommend income, empty until set.
 */
package com.elnelor.account;

/** Recommend income data of the member, as RecommendDialog keeps it. */
public class RecommendData {
	public String date = "";
}
