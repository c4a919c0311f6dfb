/*
 * Holds one app entry as four strings: title, description, image URL and app URL. UtilTest expects
 * getApps to fill these from the JSON fields of the same names.
 */
package com.rallato.mediation;

public class App {
	private String title, desc, urlImg, urlApp;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getUrlImg() { return urlImg; }
	public void setUrlImg(String urlImg) { this.urlImg = urlImg; }
	public String getUrlApp() { return urlApp; }
	public void setUrlApp(String urlApp) { this.urlApp = urlApp; }
}
