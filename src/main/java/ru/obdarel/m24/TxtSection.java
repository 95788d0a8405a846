/*
 * A named list of groups. Parser appends to the list that getGroups returns, so that must stay the
 * mutable list held here.
 */
package ru.obdarel.m24;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the app (news, programs or collections) with its groups.
 */
public class TxtSection {
	private String name;
	private String type;
	private List<TxtGroup> groups = new ArrayList<TxtGroup>();

	public TxtSection(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public List<TxtGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<TxtGroup> groups) {
		this.groups = groups;
	}
}
