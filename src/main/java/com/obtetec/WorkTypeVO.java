/*
 * Value holder for one work type: an id, the description SortingPopup shows on each row, and a
 * milestones id, all strings that stay null until set.
 */
package com.obtetec;

public class WorkTypeVO {
	
	private String workTypeId;
	private String workTypeDesc;
	private String selWorkMilestonesID;
	
	
	public String getWorkTypeId() {
		return workTypeId;
	}
	public void setWorkTypeId(String workTypeId) {
		this.workTypeId = workTypeId;
	}
	public String getWorkTypeDesc() {
		return workTypeDesc;
	}
	public String getSelWorkMilestonesID() {
		return selWorkMilestonesID;
	}
	public void setSelWorkMilestonesID(String selWorkMilestonesID) {
		this.selWorkMilestonesID = selWorkMilestonesID;
	}
	public void setWorkTypeDesc(String workTypeDesc) {
		this.workTypeDesc = workTypeDesc;
	}

}
