/*
 * Holds one utility's settings as a mutable bean: a few strings for its number, names and host
 * name, many boolean feature flags, two text-and-URL link pairs, and two more display flags. Each
 * value is reached through a plain getter and setter. Nothing is validated or derived: a setter
 * stores its argument as given, and a getter returns what was stored. A new instance has every
 * boolean false and every string null until setters run, so callers must fill it before reading
 * it. toString renders every field in declaration order.
 */
package com.dalviro.customerportalapp.model.customerportal;

/**
 * equals and hashCode are not overridden, so two instances with identical fields are still unequal
 * and occupy separate slots in hash-based collections.
 */
public class UtilityDetails {
    /**
     * Kept as a String rather than a number, so leading zeros and non-digit characters are
     * preserved exactly as set.
     */
    private String number;
    private String name;
    private String alternativeName;
    private String hostName;
    /**
     * Boolean fields default to false, so any flag a caller never sets reads as false through its
     * is-getter.
     */
    private boolean mdmEnabled;
    private boolean siteTitleEnabled;
    private boolean paperlessBillingEnabled;
    private boolean documentSharingEnabled;
    private boolean serviceRequestsEnabled;
    private boolean phoneNumberVerificationEnabled;
    private boolean secondaryAccountLookupEnabled;
    private boolean prepayCreditAsNegative;
    private boolean billDeliveryPreferencesAllowBoth;
    private boolean sitePaymentsEnabled;
    private boolean showStatementDelayDisclosure;
    /**
     * The three outage flags are independent: no setter changes another flag, so any combination
     * of values can be stored.
     */
    private boolean outageApiEnabled;
    private boolean outageReportingEnabled;
    private boolean outageSendPushNotification;
    /**
     * Each link text and its URL are separate fields, and nothing keeps them both set or both
     * null, so readers should check each one on its own.
     */
    private String prepayLinkText;
    private String prepayLinkUrl;
    private String secondLinkText;
    private String secondLinkUrl;
    /**
     * Although declared after the link strings, this and useSpaDueDate are plain booleans like the
     * flags above and also default to false.
     */
    private boolean showAccountStatus;
    private boolean useSpaDueDate;

    /**
     * This is the only constructor and it assigns nothing, so every instance starts at Java
     * defaults and is filled through setters.
     */
    public UtilityDetails() {
    }

    /**
     * Returns the stored reference unchanged; no getter substitutes a default, so a caller may
     * receive null.
     */
    public String getNumber() {
        return this.number;
    }

    /**
     * Setters accept null and empty strings without checks, and a later call simply overwrites the
     * earlier value.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlternativeName() {
        return this.alternativeName;
    }

    public void setAlternativeName(String alternativeName) {
        this.alternativeName = alternativeName;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Boolean accessors use the is prefix, which bean-style tools map to property names such as
     * mdmEnabled.
     */
    public boolean isMdmEnabled() {
        return this.mdmEnabled;
    }

    public void setMdmEnabled(boolean mdmEnabled) {
        this.mdmEnabled = mdmEnabled;
    }

    public boolean isSiteTitleEnabled() {
        return this.siteTitleEnabled;
    }

    public void setSiteTitleEnabled(boolean siteTitleEnabled) {
        this.siteTitleEnabled = siteTitleEnabled;
    }

    public boolean isPaperlessBillingEnabled() {
        return this.paperlessBillingEnabled;
    }

    public void setPaperlessBillingEnabled(boolean paperlessBillingEnabled) {
        this.paperlessBillingEnabled = paperlessBillingEnabled;
    }

    public boolean isDocumentSharingEnabled() {
        return this.documentSharingEnabled;
    }

    public void setDocumentSharingEnabled(boolean documentSharingEnabled) {
        this.documentSharingEnabled = documentSharingEnabled;
    }

    public boolean isServiceRequestsEnabled() {
        return this.serviceRequestsEnabled;
    }

    public void setServiceRequestsEnabled(boolean serviceRequestsEnabled) {
        this.serviceRequestsEnabled = serviceRequestsEnabled;
    }

    public boolean isPhoneNumberVerificationEnabled() {
        return this.phoneNumberVerificationEnabled;
    }

    public void setPhoneNumberVerificationEnabled(boolean phoneNumberVerificationEnabled) {
        this.phoneNumberVerificationEnabled = phoneNumberVerificationEnabled;
    }

    public boolean isSecondaryAccountLookupEnabled() {
        return this.secondaryAccountLookupEnabled;
    }

    public void setSecondaryAccountLookupEnabled(boolean secondaryAccountLookupEnabled) {
        this.secondaryAccountLookupEnabled = secondaryAccountLookupEnabled;
    }

    public boolean isPrepayCreditAsNegative() {
        return this.prepayCreditAsNegative;
    }

    public void setPrepayCreditAsNegative(boolean prepayCreditAsNegative) {
        this.prepayCreditAsNegative = prepayCreditAsNegative;
    }

    public boolean isBillDeliveryPreferencesAllowBoth() {
        return this.billDeliveryPreferencesAllowBoth;
    }

    public void setBillDeliveryPreferencesAllowBoth(boolean billDeliveryPreferencesAllowBoth) {
        this.billDeliveryPreferencesAllowBoth = billDeliveryPreferencesAllowBoth;
    }

    public boolean isSitePaymentsEnabled() {
        return this.sitePaymentsEnabled;
    }

    public void setSitePaymentsEnabled(boolean sitePaymentsEnabled) {
        this.sitePaymentsEnabled = sitePaymentsEnabled;
    }

    public boolean isShowStatementDelayDisclosure() {
        return this.showStatementDelayDisclosure;
    }

    public void setShowStatementDelayDisclosure(boolean showStatementDelayDisclosure) {
        this.showStatementDelayDisclosure = showStatementDelayDisclosure;
    }

    public boolean isOutageReportingEnabled()
    {
        return outageReportingEnabled;
    }

    public void setOutageReportingEnabled(boolean outageReportingEnabled)
    {
        this.outageReportingEnabled = outageReportingEnabled;
    }

    public boolean isOutageSendPushNotification()
    {
        return outageSendPushNotification;
    }

    public void setOutageSendPushNotification(boolean outageSendPushNotification)
    {
        this.outageSendPushNotification = outageSendPushNotification;
    }

    public boolean isOutageApiEnabled()
    {
        return outageApiEnabled;
    }

    public void setOutageApiEnabled(boolean outageApiEnabled)
    {
        this.outageApiEnabled = outageApiEnabled;
    }

    /**
     * Returns null until setPrepayLinkText has been called, because the field has no initial
     * value.
     */
    public String getPrepayLinkText() {
        return prepayLinkText;
    }

    public void setPrepayLinkText(String prepayLinkText)
    {
        this.prepayLinkText = prepayLinkText;
    }

    public String getPrepayLinkUrl() {
        return prepayLinkUrl;
    }

    public void setPrepayLinkUrl(String prepayLinkUrl)
    {
        this.prepayLinkUrl = prepayLinkUrl;
    }

    public String getSecondLinkText() {
        return secondLinkText;
    }

    public void setSecondLinkText(String secondLinkText)
    {
        this.secondLinkText = secondLinkText;
    }

    public String getSecondLinkUrl() {
        return secondLinkUrl;
    }

    public void setSecondLinkUrl(String secondLinkUrl)
    {
        this.secondLinkUrl = secondLinkUrl;
    }

    public boolean isShowAccountStatus()
    {
        return showAccountStatus;
    }

    public void setShowAccountStatus(boolean showAccountStatus)
    {
        this.showAccountStatus = showAccountStatus;
    }

    public boolean isUseSpaDueDate() {
        return useSpaDueDate;
    }

    public void setUseSpaDueDate(boolean useSpaDueDate) {
        this.useSpaDueDate = useSpaDueDate;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and booleans are not, so a null string prints as
        // name='null' and an empty one as name=''. For example, a fresh instance begins
        // UtilityDetails{number='null', name='null', and later shows mdmEnabled=false. Link URLs
        // are included in full.
        return "UtilityDetails{" +
                "number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", alternativeName='" + alternativeName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", mdmEnabled=" + mdmEnabled +
                ", siteTitleEnabled=" + siteTitleEnabled +
                ", paperlessBillingEnabled=" + paperlessBillingEnabled +
                ", documentSharingEnabled=" + documentSharingEnabled +
                ", serviceRequestsEnabled=" + serviceRequestsEnabled +
                ", phoneNumberVerificationEnabled=" + phoneNumberVerificationEnabled +
                ", secondaryAccountLookupEnabled=" + secondaryAccountLookupEnabled +
                ", prepayCreditAsNegative=" + prepayCreditAsNegative +
                ", billDeliveryPreferencesAllowBoth=" + billDeliveryPreferencesAllowBoth +
                ", sitePaymentsEnabled=" + sitePaymentsEnabled +
                ", showStatementDelayDisclosure=" + showStatementDelayDisclosure +
                ", outageApiEnabled=" + outageApiEnabled +
                ", outageReportingEnabled=" + outageReportingEnabled +
                ", outageSendPushNotification=" + outageSendPushNotification +
                ", prepayLinkText='" + prepayLinkText + '\'' +
                ", prepayLinkUrl='" + prepayLinkUrl + '\'' +
                ", secondLinkText='" + secondLinkText + '\'' +
                ", secondLinkUrl='" + secondLinkUrl + '\'' +
                ", showAccountStatus=" + showAccountStatus +
                ", useSpaDueDate=" + useSpaDueDate +
                '}';
    }
}
