package com.brarolix.mt.commons.webapp.util;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Value;

public class SupportInformation implements Serializable {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -1L;

    private String termsOfUseURL;

    private String privacyNoticeURL;

    private String privacyNoticeEmail;

    private String minimumSystemRequirementsURL;

    private String technicalSupportURL;

    private String technicalSupportPhone;

    private String technicalSupportEmail;

    /**
     * @return URL to Terms of Use
     */
    public String getTermsOfUseURL() {
        return termsOfUseURL;
    }

    /**
     * @param termsOfUseURL URL to Terms of Use
     */
    @Value("#{'${supportInformation.termsOfUseURL}'}")
    public void setTermsOfUseURL(String termsOfUseURL) {
        this.termsOfUseURL = termsOfUseURL;
    }

    /**
     * @return URL to Privacy Notice
     */
    public String getPrivacyNoticeURL() {
        return privacyNoticeURL;
    }

    /**
     * @param privacyNoticeURL URL to Privacy Notice
     */
    @Value("#{'${supportInformation.privacyNoticeURL}'}")
    public void setPrivacyNoticeURL(String privacyNoticeURL) {
        this.privacyNoticeURL = privacyNoticeURL;
    }

    /**
     * @return Email to report a Privacy Notice issue
     */
    public String getPrivacyNoticeEmail() {
        return privacyNoticeEmail;
    }

    /**
     * @param privacyNoticeEmail Email to report a Privacy Notice issue
     */
    @Value("#{'${supportInformation.privacyNoticeEmail}'}")
    public void setPrivacyNoticeEmail(String privacyNoticeEmail) {
        this.privacyNoticeEmail = privacyNoticeEmail;
    }

    /**
     * @return URL for Minimum System Requirements
     */
    public String getMinimumSystemRequirementsURL() {
        return minimumSystemRequirementsURL;
    }

    /**
     * @param minimumSystemRequirementsURL URL for Minimum System Requirements
     */
    @Value("#{'${supportInformation.minimumSystemRequirementsURL}'}")
    public void setMinimumSystemRequirementsURL(String minimumSystemRequirementsURL) {
        this.minimumSystemRequirementsURL = minimumSystemRequirementsURL;
    }

    /**
     * @return Technical Support URL (i.e. Portal Help Page)
     */
    public String getTechnicalSupportURL() {
        return technicalSupportURL;
    }

    /**
     * @param technicalSupportURL Technical Support URL (i.e. Portal Help Page)
     */
    @Value("#{'${supportInformation.technicalSupportURL}'}")
    public void setTechnicalSupportURL(String technicalSupportURL) {
        this.technicalSupportURL = technicalSupportURL;
    }

    /**
     * @return Technical Support Phone
     */
    public String getTechnicalSupportPhone() {
        return technicalSupportPhone;
    }

    /**
     * @param technicalSupportPhone Technical Support Phone (i.e. Portal)
     */
    @Value("#{'${supportInformation.technicalSupportPhone}'}")
    public void setTechnicalSupportPhone(String technicalSupportPhone) {
        this.technicalSupportPhone = technicalSupportPhone;
    }

    /**
     * @return Technical Support Email to Portal Team
     */
    public String getTechnicalSupportEmail() {
        return technicalSupportEmail;
    }

    /**
     * @param technicalSupportEmail Technical Support Email to Portal Team
     */
    @Value("#{'${supportInformation.technicalSupportEmail}'}")
    public void setTechnicalSupportEmail(String technicalSupportEmail) {
        this.technicalSupportEmail = technicalSupportEmail;
    }
}
