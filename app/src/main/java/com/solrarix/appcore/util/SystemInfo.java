/*
 * Holds a flat set of configuration and session values as one mutable object that only stores them
 * and prints them. Every field except channel is public, so callers can use the fields directly or
 * the matching getter and setter pairs. The setters only assign, so no argument is validated or
 * converted. Until they are set, port, resPort and channel are 0, the two boolean flags are false
 * and the strings are null.
 */
package com.solrarix.appcore.util;

public class SystemInfo {

    /**
     * A direct write to a public field has the same effect as its setter, because each setter does
     * nothing but assign.
     */
    public String id;
    public String systemPath;
    public String systemVersion;
    /**
     * Under JavaBean naming, isServer() and setServer expose this flag as a property named server,
     * and isRemember() and setRemember expose isRemember as remember.
     */
    public boolean isServer;
    public String defaultUser;
    public String host;
    /**
     * port and resPort are plain ints, so an unset value reads as 0 rather than null.
     */
    public int port;
    public boolean isRemember;
    public String jarName;
    public String staticJarName;
    public String serviceUrl;
    public String casUrl;
    public String mqUrl;
    public String mqUsername;
    public String mqPassword;
    public String loginDate;
    public String resHost;
    public int resPort;
    public String companyId;
    public String htmlVersion;
    /**
     * Unlike the other fields, channel is private and can be read and written only through
     * getChannel and setChannel.
     */
    private int channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public boolean isServer() {
        return isServer;
    }

    public void setServer(boolean server) {
        isServer = server;
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isRemember() {
        return isRemember;
    }

    public void setRemember(boolean remember) {
        isRemember = remember;
    }

    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

    public String getStaticJarName() {
        return staticJarName;
    }

    public void setStaticJarName(String staticJarName) {
        this.staticJarName = staticJarName;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getCasUrl() {
        return casUrl;
    }

    public void setCasUrl(String casUrl) {
        this.casUrl = casUrl;
    }

    public String getMqUrl() {
        return mqUrl;
    }

    public void setMqUrl(String mqUrl) {
        this.mqUrl = mqUrl;
    }

    public String getMqUsername() {
        return mqUsername;
    }

    public void setMqUsername(String mqUsername) {
        this.mqUsername = mqUsername;
    }

    public String getMqPassword() {
        return mqPassword;
    }

    public void setMqPassword(String mqPassword) {
        this.mqPassword = mqPassword;
    }

    public String getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(String loginDate) {
        this.loginDate = loginDate;
    }

    public String getResHost() {
        return resHost;
    }

    public void setResHost(String resHost) {
        this.resHost = resHost;
    }

    public int getResPort() {
        return resPort;
    }

    public void setResPort(int resPort) {
        this.resPort = resPort;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getHtmlVersion() {
        return htmlVersion;
    }

    public void setHtmlVersion(String htmlVersion) {
        this.htmlVersion = htmlVersion;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Writes every field in declaration order. String values are wrapped in single quotes, so a
     * null string prints as 'null', while numbers and booleans print without quotes.
     */
    @Override
    public String toString() {
        return "SystemInfo{" +
                "id='" + id + '\'' +
                ", systemPath='" + systemPath + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", isServer=" + isServer +
                ", defaultUser='" + defaultUser + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", isRemember=" + isRemember +
                ", jarName='" + jarName + '\'' +
                ", staticJarName='" + staticJarName + '\'' +
                ", serviceUrl='" + serviceUrl + '\'' +
                ", casUrl='" + casUrl + '\'' +
                ", mqUrl='" + mqUrl + '\'' +
                ", mqUsername='" + mqUsername + '\'' +
                ", mqPassword='" + mqPassword + '\'' +
                ", loginDate='" + loginDate + '\'' +
                ", resHost='" + resHost + '\'' +
                ", resPort=" + resPort +
                ", companyId='" + companyId + '\'' +
                ", htmlVersion='" + htmlVersion + '\'' +
                ", channel=" + channel +
                '}';
    }
}
