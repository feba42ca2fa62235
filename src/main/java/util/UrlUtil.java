/*
 * Holds the portal's base address and the operation names of its SOAP web service. The base comes
 * from the "portal.url" system property, read once when the class loads, and the service endpoint
 * is derived from it at that moment.
 */
package util;

public class UrlUtil {
	public static String BASE_NAMESPACE = System.getProperty("portal.url", "https://portal.example/");
	/**
	 * Computed once during class initialisation, so it keeps whatever base was in effect then,
	 * even if BASE_NAMESPACE changes later.
	 */
	public static final String WEBSERVICE_URL = BASE_NAMESPACE + "Receive.asmx";

	/**
	 * Each value must match the service's operation name exactly.
	 */
	public static final String METHOD_OTPAUTHENTICUSER = "OTPAuthenticUser";
	public static final String METHOD_GETWORKDETAILBYID = "GetWorkDetailByID";
	public static final String METHOD_GETMILESTONETRACKINGBYWORKMILESTONESID = "GetMilestoneTrackingByWorkMilestonesID";
	public static final String METHOD_INSERTWORKPROGRESS = "InsertWorkProgress";
	public static final String METHOD_INSERTWORKPROGRESSLATLONG = "InsertWorkProgressLatLong";
	public static final String METHOD_GETWORKDOCUMENT = "GetWorkDocument";
	public static final String METHOD_INSERTWORKDOCUMENT = "InsertWorkDocument";
	public static final String METHOD_INSERTLATLONG = "InsertLatLong";
	public static final String METHOD_GETAUDITWORKDETAILS = "GetAuditWorkDetails";
	public static final String METHOD_INSERTAUDITLATLONG = "InsertAuditLatLong";
	public static final String METHOD_GETOTP = "GetOTP";
	public static final String METHOD_GETSMSEMAILBYISSUETRACKING = "GetSMSEmailByIssueTracking";
	public static final String METHOD_GETEMPLOYEENAME = "GetEmployeeName";
	public static final String METHOD_SENDISSUESMS = "SendIssueSMS";
	public static final String METHOD_GETWORKTYPEFORDROPDOWN = "GetWorkTypeForDropdown";
	public static final String METHOD_CHECKAPPVERSION = "CheckAppVersion";
	public static final String METHOD_LOGOUT = "Logout";
	public static final String METHOD_GETMENU = "GetMenu";

	/**
	 * These strings go in as the methodName of WebServiceUtil.getData, which hands them to ksoap2
	 * as the SOAP action. Nothing checks them locally, so a wrong name only shows up when the
	 * service is called.
	 */
	public static final String METHOD_GETSUBWORKBYWORKDETAILID = "GetSubWorkByWorkDetailID";
	public static final String METHOD_GETMILESTONEBYSUBWORKDETAILID = "GetMilestoneBySubWorkDetailID";
	public static final String METHOD_GETPAYMENTSTAGE = "GetPaymentStage";
	public static final String METHOD_GETPAYMENTTYPEDETAIL = "GetPaymentTypeDetail";
	public static final String METHOD_GETEMPLOYEEMOBILE = "GetEmployeeMobile";
	public static final String METHOD_INSERTGEOTRACKPROPOSAL = "InsertGEOTrackProposal";
	public static final String METHOD_INSERTGEOTRACKBILL = "InsertGEOTrackBill";
	public static final String METHOD_GETPROPOSALWORKDETAILBYID = "GetProposalWorkDetailByID";
	public static final String METHOD_GETBILLWORKDETAILBYID = "GetBillWorkDetailByID";
	public static final String METHOD_GETGEOTRACKINGBILLREPORTBYID = "GetGeoTrackingBillReportByID";

	public static final String METHOD_GETWORKMILESTONESBYIDDT = "GetWorkMilestonesByIDdt";
	public static final String METHOD_GETMILESTONESBYWORKDETAILIDBYMILESTONE = "GetMilestonesByWorkDetailIDByMilestone";


}
