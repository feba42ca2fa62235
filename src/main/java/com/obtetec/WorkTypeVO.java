package com.obtetec;

/**
 * Value holder for one work type; SortingPopup shows its description in each row.
 */
public class WorkTypeVO {
	
	private String workTypeId;
	private String workTypeDesc;
	private String SelWorkMilestonesID;
	
	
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
		return SelWorkMilestonesID;
	}
	public void setSelWorkMilestonesID(String selWorkMilestonesID) {
		SelWorkMilestonesID = selWorkMilestonesID;
	}
	public void setWorkTypeDesc(String workTypeDesc) {
		this.workTypeDesc = workTypeDesc;
	}

}
