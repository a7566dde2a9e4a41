package com.galdalio.clash.entity;

/**
 * The account as check-login reports it. A Java bean, so that Kotlin reads the flag both as
 * data.isPerfect and as data.isPerfect().
 */
public class UserData {
    private Boolean expired;
    private Boolean isPerfect;
    private String userCommand;
    private String logSwitch;
    private Long vpnExpireTime;

    public Boolean getExpired() { return expired; }
    public Boolean isPerfect() { return isPerfect; }
    public String getUserCommand() { return userCommand; }
    public String getLogSwitch() { return logSwitch; }
    public Long getVpnExpireTime() { return vpnExpireTime; }
}
