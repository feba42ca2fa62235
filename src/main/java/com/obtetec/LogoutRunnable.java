package com.obtetec;

import org.ksoap2.serialization.SoapObject;

import util.CommonUtil;
import util.UrlUtil;
import util.WebServiceUtil;

/**
 * Tells the portal that the session ends. The session is read when this is constructed, because
 * the preferences are cleared right after the thread starts.
 */
public class LogoutRunnable implements Runnable {

    private final String empId = CommonUtil.getPreferenceValue("userId");
    private final String authKey = CommonUtil.getPreferenceValue("authId");

    @Override
    public void run() {
        SoapObject request = new SoapObject(UrlUtil.BASE_NAMESPACE, UrlUtil.METHOD_LOGOUT);
        request.addProperty(WebServiceUtil.getProperty("EmpID", empId));
        request.addProperty(WebServiceUtil.getProperty("AuthKey", authKey));
        WebServiceUtil.getData(UrlUtil.BASE_NAMESPACE + UrlUtil.METHOD_LOGOUT, request);
    }
}
