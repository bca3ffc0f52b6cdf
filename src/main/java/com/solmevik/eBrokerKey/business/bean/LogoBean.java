/*
 * Holds the five attributes of one Broker element, as filled by AppContext.getXmlDataList.
 * Attributes missing from the XML arrive as empty strings, not null.
 */
package com.solmevik.eBrokerKey.business.bean;

/**
 * One broker of the broker list XML.
 */
public class LogoBean {
    private String name;
    private String logo;
    /**
     * Kept as the raw attribute text; nothing here parses it.
     */
    private String modifyTime;
    private String displayName;
    /**
     * Kept as a string, the same as the attribute it comes from.
     */
    private String restfulStatus;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRestfulStatus() {
        return restfulStatus;
    }

    public void setRestfulStatus(String restfulStatus) {
        this.restfulStatus = restfulStatus;
    }
}
