/*
 * Pairs a fixed name with a section that is null until setSection is called.
 */
package ru.obdarel.m24;

/**
 * The section shown now, under the name that MainActivity rebinds it by after a reload.
 */
public class TxtStruct {
	private String name;
	private TxtSection section;

	public TxtStruct(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public TxtSection getSection() {
		return section;
	}

	public void setSection(TxtSection section) {
		this.section = section;
	}
}
