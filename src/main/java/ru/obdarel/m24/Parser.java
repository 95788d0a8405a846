/*
 * Fills the local cache from the XML feed and reads sections back from it. The constructor does
 * the network read on the calling thread: it fetches the document through Utils.readXml, turns
 * each of the three named sections into a TxtSection of TxtGroups of TxtItems, and only then hands
 * all three to DBHelper. getStructFromDB works the same however the object was built, reading
 * through a fresh DBHelper with the context kept here.
 */
package ru.obdarel.m24;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Reads the feed into the cache unless told to use the cache as it is; the sections are then
 * always read back from the cache.
 *
 * Feed format: &lt;feed&gt; holds &lt;section name="news|programs|collections"&gt;, each holds
 * &lt;group name="" type=""&gt;, each holds &lt;item&gt; with the child elements title, link,
 * pubDate (yyyy-MM-dd HH:mm), description, image, type, bigimage, video and text.
 */
public class Parser {
	/**
	 * Parsed with Locale.US so that digits and separators do not depend on the device locale.
	 */
	private static final String FEED_DATE = "yyyy-MM-dd HH:mm";

	private Context context;

	public Parser(String url, Context context, boolean fromCache) {
		this.context = context;
		if (!fromCache) {
			try {
				Document doc = Utils.readXml(url);
				// All three sections are built before the cache is opened, so a ParseException
				// from any pubDate in any section goes straight to the catch before anything is
				// written.
				TxtSection news = readSection(doc, "news");
				TxtSection programs = readSection(doc, "programs");
				TxtSection collections = readSection(doc, "collections");

				DBHelper dh = new DBHelper(context);
				dh.fillNews(news);
				dh.fillPrograms(programs);
				dh.fillCollections(collections);
				dh.close();
			} catch (Exception e) {
				// An unreadable feed leaves the cache as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens and closes its own helper on each call.
	 */
	public TxtSection getStructFromDB(String name) {
		DBHelper dh = new DBHelper(context);
		TxtSection section = dh.getSection(name);
		dh.close();
		return section;
	}

	/**
	 * A section element whose name does not match is skipped. If several match, their groups are
	 * appended in document order into one TxtSection; if none match, the result has no groups.
	 * getElementsByTagName searches all descendants, so an item nested deeper inside a group still
	 * counts.
	 */
	private TxtSection readSection(Document doc, String name) throws ParseException {
		TxtSection section = new TxtSection(name, "");
		NodeList sections = doc.getElementsByTagName("section");
		for (int s = 0; s < sections.getLength(); s++) {
			Element sectionEl = (Element) sections.item(s);
			if (!sectionEl.getAttribute("name").equals(name))
				continue;
			NodeList groups = sectionEl.getElementsByTagName("group");
			for (int g = 0; g < groups.getLength(); g++) {
				Element groupEl = (Element) groups.item(g);
				TxtGroup group = new TxtGroup(groupEl.getAttribute("name"), groupEl.getAttribute("type"));
				List<TxtItem> items = new ArrayList<TxtItem>();
				NodeList itemEls = groupEl.getElementsByTagName("item");
				for (int i = 0; i < itemEls.getLength(); i++) {
					Element itemEl = (Element) itemEls.item(i);
					TxtItem item = new TxtItem(field(itemEl, MainActivity.TAG_TITLE), field(itemEl, MainActivity.TAG_LINK), field(itemEl, "text"));
					item.setDescription(field(itemEl, MainActivity.TAG_DESCRIPTION));
					item.setType(field(itemEl, "type"));
					item.set_PubDate(showDate(field(itemEl, MainActivity.TAG_PUB_DATE)));
					item.setImage(field(itemEl, MainActivity.TAG_IMAGE));
					item.setBigImage(field(itemEl, "bigimage"));
					item.setVideo(field(itemEl, "video"));
					items.add(item);
				}
				group.setItems(items);
				section.getGroups().add(group);
			}
		}
		return section;
	}

	/**
	 * The text of the item's child element, or "" when the feed leaves it out.
	 */
	private static String field(Element itemEl, String tag) {
		NodeList nodes = itemEl.getElementsByTagName(tag);
		// Takes the first matching descendant and trims it, so indentation around the text in the
		// XML is not kept.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	/**
	 * "2026-12-14 10:30" shows as "14 декабря 10:30".
	 */
	private static String showDate(String pubDate) throws ParseException {
		if (pubDate.equals(""))
			return "";
		Calendar date = Calendar.getInstance();
		// The parse and the Calendar both use the default time zone, so the clock time stays as
		// written; text that does not match FEED_DATE throws ParseException.
		date.setTime(new SimpleDateFormat(FEED_DATE, Locale.US).parse(pubDate));
		// MONTH is zero-based and indexes MonthStrs directly; the day is not padded and the year
		// is dropped: 2026-03-05 07:04 gives 5, MonthStrs[2], 07:04.
		return date.get(Calendar.DAY_OF_MONTH) + " " + MainActivity.MonthStrs[date.get(Calendar.MONTH)] + " "
				+ String.format(Locale.US, "%02d:%02d", date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
	}
}
