/*
 * A named, typed list of items that Parser fills for one section.
 */
package ru.obdarel.m24;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a section: one action-bar tab and one pager page.
 */
public class TxtGroup {
	private String name;
	private String type;
	private List<TxtItem> items = new ArrayList<TxtItem>();

	public TxtGroup(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<TxtItem> getItems() {
		return items;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes to it show through getItems.
	 */
	public void setItems(List<TxtItem> items) {
		this.items = items;
	}
}
