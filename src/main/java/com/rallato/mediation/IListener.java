/*
 * Callbacks through which the mediation helpers report loaded settings and apps.
 */
package com.rallato.mediation;

import java.util.List;

public interface IListener {	
	void onSettingsLoaded();
	void onAppsLoaded(List<App> apps);
}
