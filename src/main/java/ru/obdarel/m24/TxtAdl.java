/*
 * Holds the latest action-bar data read from one XML URL. update() replaces every value from a
 * fresh document and then sets updated. When the read fails, the values and the flag stay as they
 * were, so updated still being false marks that no read has succeeded yet.
 */
package ru.obdarel.m24;

import org.w3c.dom.Document;
import org.w3c.dom.Element;


/**
 * Weather, traffic and currency rates for the action bar.
 *
 * Data format: &lt;adl&gt; holds &lt;weather now="" today="" tomorrow=""/&gt;,
 * &lt;jams level=""/&gt; (a whole number of points) and &lt;rates usd="" euro=""/&gt;; a value
 * left out is "".
 */
public class TxtAdl {
	public boolean updated = false;

	private String url;
	private String weatherNow = "";
	private String weatherToday = "";
	private String weatherTomorrow = "";
	private String jams_level = "";
	private String usd = "";
	private String euro = "";

	public TxtAdl(String url) {
		this.url = url;
	}

	public void update() {
		try {
			Document doc = Utils.readXml(url);
			weatherNow = value(doc, "weather", "now");
			weatherToday = value(doc, "weather", "today");
			weatherTomorrow = value(doc, "weather", "tomorrow");
			jams_level = value(doc, "jams", "level");
			usd = value(doc, "rates", "usd");
			euro = value(doc, "rates", "euro");
			updated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String value(Document doc, String tag, String attribute) {
		// Only the first element with the tag is read. A missing element gives "", and so does a
		// missing attribute, since DOM getAttribute returns an empty string for one.
		Element el = (Element) doc.getElementsByTagName(tag).item(0);
		return el == null ? "" : el.getAttribute(attribute);
	}

	public String getWeatherNow() {
		return weatherNow;
	}

	public String getWeatherToday() {
		return weatherToday;
	}

	public String getWeatherTomorrow() {
		return weatherTomorrow;
	}

	public String getJams_level() {
		return jams_level;
	}

	public String getUsd() {
		return usd;
	}

	public String getEuro() {
		return euro;
	}
}
