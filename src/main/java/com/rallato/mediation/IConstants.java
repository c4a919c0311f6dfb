package com.rallato.mediation;

public class IConstants {
	// Both server addresses can be set as Java system properties; the defaults are the live servers.
	public static final String CONFIG_URL = System.getProperty("mediation.config.url", "http://203.0.113.10/config/settings.php");
	public static final String APPS_URL = System.getProperty("mediation.apps.url", "https://admin.appnext.com/offerWallApi.aspx");
	
	//timer update
	private static final long SECOND                     = 1000;
    private static final long MINUTE                     = SECOND * 60;
    private static final long HOUR                       = MINUTE * 60;
    public static final long FIRST_INTERVAL                   =  6 * HOUR;
	public static final long SETTINGS_UPDATE_INTERVAL         = 10 * MINUTE;
}
