package com.rallato.mediation;

public class IConstants {
	public static final String CONFIG_URL = "http://203.0.113.10/config/settings.php";
	
	//timer update
	private static final long SECOND                     = 1000;
    private static final long MINUTE                     = SECOND * 60;
    private static final long HOUR                       = MINUTE * 60;
    public static final long FIRST_INTERVAL                   =  6 * HOUR;
	public static final long SETTINGS_UPDATE_INTERVAL         = 10 * MINUTE;
}
