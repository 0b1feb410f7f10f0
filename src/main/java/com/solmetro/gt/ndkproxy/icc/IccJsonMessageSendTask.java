/*
 * Sends one prepared JSON message with its attachments over an IccConnection. A nonzero send
 * result becomes an IccException, which run passes to IccErrorHandler instead of letting it escape
 * the Runnable.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccErrorHandler;
import icc.IccException;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class IccJsonMessageSendTask implements Runnable 
{
	private static final String TAG = IccJsonMessageSendTask.class.getSimpleName();
	private IccConnection connection;
	private JSONObject message;
	private String[] attachments;

	IccJsonMessageSendTask(IccConnection connection, JSONObject message, String[] attachments)
	{
		super();
		this.connection = connection;
		this.message = message;
		this.attachments = attachments;
	}

	private void sendIccJsonMessage() throws IccException 
	{
		// A result of 0 means success, HTTP 503 maps to SERVICES_IN_USE, and any other value maps
		// to SERVICES_GENERAL.
		final int ret = connection.send(message, attachments);

        if (ret == HttpURLConnection.HTTP_UNAVAILABLE)
        {
        	GTLog.DBGPRINTF(12, TAG, "sendRequestTo() service in use\n");
			throw new IccException(IccException.ErrorCode.SERVICES_IN_USE);
        }
        else if (ret != 0)
        {
        	GTLog.DBGPRINTF(12, TAG, "sendRequestTo() connection.send failed code=" + ret + "\n");
			throw new IccException(IccException.ErrorCode.SERVICES_GENERAL);
        }
	}

	@Override
	public void run() 
	{
		GTLog.DBGPRINTF(16, TAG, "IccJsonMessageSendTask IN\n");
        // run cannot throw checked exceptions, so every IccException ends here and the OUT log
        // line is still written.
        try
        {
        	sendIccJsonMessage();
        }
        catch (IccException iccEx)
        {
			GTLog.DBGPRINTF(12, "Exception occured while sending ICC message");
			IccErrorHandler.handle(iccEx);
        }
		GTLog.DBGPRINTF(16, TAG, "IccJsonMessageSendTask OUT\n");
	}
}
