/*
 * A plain holder for one item's fields; Parser sets every field from the feed, and missing
 * elements arrive as empty strings.
 */
package ru.obdarel.m24;

/**
 * One material of a group: a text or a video, as the feed and the cache hold it.
 */
public class TxtItem {
	private String title;
	private String link;
	private String text;
	/**
	 * Fields other than title, link and text start as "", so their getters return null only if
	 * null was set.
	 */
	private String description = "";
	private String type = "";
	/**
	 * Holds the display form made by Parser.showDate, with day, month word and time, not the
	 * feed's yyyy-MM-dd HH:mm text.
	 */
	private String pubDate = "";
	private String image = "";
	private String bigImage = "";
	private String video = "";

	public TxtItem(String title, String link, String text) {
		this.title = title;
		this.link = link;
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String get_PubDate() {
		return pubDate;
	}

	public void set_PubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getBigImage() {
		return bigImage;
	}

	public void setBigImage(String bigImage) {
		this.bigImage = bigImage;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}
}
