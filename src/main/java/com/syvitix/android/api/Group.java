package com.syvitix.android.api;

/**
 * A group (type 0), event (1) or public page (2). id is positive; its wall is -id. startTime is
 * the event's start in seconds. Its text for the local search (SearchIndexer) is its name.
 */
public class Group {
	public int id;
	public String name, photo;
	public int type;
	public int startTime;
	public boolean isAdmin, isClosed;

	public Group(){}

	@Override
	public String toString(){
		return name;
	}
}
