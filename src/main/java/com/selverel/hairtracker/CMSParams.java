/*
 * Holds the settings for a CMS configuration: a brand hash id, a country code, a service and an
 * environment, plus a fixed platform string. The defaults are GLOBAL, APP and PRODUCTION.
 */
package com.selverel.hairtracker;

/**
 * Params used for the CMS configuration.
 */
public class CMSParams {

    /**
     * Each constant stores its own lowercase string, and getValue returns that string rather than
     * the constant's name.
     */
    public enum Service {
        APP("app"),
        CONSULTATION("consulation"),
        POINT_OF_SALE("point_of_sale"),
        WEB("web");

        String value;

        Service(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    };

    public enum CMSEnvironment {
        CMS("cms"),
        STAGING("staging"),
        PRODUCTION("production");

        String value;

        CMSEnvironment(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    };

    /**
     * Has no default and stays null until a caller sets it.
     */
    public String brandHashId;
    public String countryCode = "GLOBAL";
    public Service service = Service.APP;
    public CMSEnvironment cmsEnvironment = CMSEnvironment.PRODUCTION;
    public final String platform = "android";
}
