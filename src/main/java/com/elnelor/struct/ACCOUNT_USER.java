/*
 * Holds one user's profile, contact, login and account details as mutable fields. All of them are
 * public except displayName, and each starts null, zero or false until set.
 */
package com.elnelor.struct;

public class ACCOUNT_USER {
    public String userCode;
    public String userPhone;
    public String userEmail;
    public String userNo;
    public String userRole;
    public int loginCount;
    public String userAddress;
    public String accountName;
    public String registerTime;
    public String lastLogin;
    public String nickname;
    public String password;
    public int userLevel;
    public String avatarUrl;
	public int userStatus;
    public void setDisplayName(String name) { this.displayName = name; }
    public String getDisplayName() { return this.displayName; }
    /**
     * Package-private, so code outside this package reaches it only through setDisplayName and
     * getDisplayName.
     */
    String displayName;
	public String idCard;
	public String bankCard;
	public int gender;
    public String token;
	public String department;
	public int age;
	public String referrer;
    public void setKey(String key) { this.key = key; }
    /**
     * Also public, so assigning it directly and calling setKey have the same effect.
     */
    public String key;
	public String userName;
	public int vipLevel;
	public String deviceId;
}
