/*
 * Sends one SOAP 1.1 call to the portal web service through ksoap2 and returns its simple result
 * as text; getProperty builds string-typed parameters for the request SoapObject.
 */
package util;

import android.text.TextUtils;
import android.util.Log;

import com.obtetec.ThaneApplication;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceUtil {

	private static final String TAG = WebServiceUtil.class.getSimpleName();

	public static String getData(String methodName, SoapObject requestObject) {
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// Switches ksoap2 to the encoding a .NET (.asmx) service expects.
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(requestObject);

		HttpTransportSE transport = new HttpTransportSE(UrlUtil.WEBSERVICE_URL);
		SoapPrimitive response;
		String result = null;
		try {
			if (ThaneApplication.isInDebug && requestObject != null)
				Log.d(TAG, "Request--->" + requestObject.toString());
			transport.call(methodName, soapEnvelope);
			// A complex response fails this cast. That, and any network or SOAP error, is only
			// printed, so getData returns null and callers must check for it.
			response = (SoapPrimitive) soapEnvelope.getResponse();
			result = response.toString();

			if (ThaneApplication.isInDebug && !TextUtils.isEmpty(result))
				Log.d(TAG, "Response--->" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static PropertyInfo getProperty(String key, String value) {
		PropertyInfo info = new PropertyInfo();
		info.setName(key);
		info.setValue(value);
		info.setType(String.class);
		return info;
	}
}
