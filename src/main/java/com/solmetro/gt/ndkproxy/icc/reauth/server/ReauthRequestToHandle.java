/*
 * Handles an incoming reauthentication request. It checks the sender against the current auth
 * delegate, checks the server's Diffie-Hellman public key, and picks a reply target that fits the
 * ICC protocol version. It then parks a ReauthResponseToSend in the ReauthResponseHolder under the
 * request token. Each failed check is answered at once with a REAUTH_RESP that carries only an
 * error code. Otherwise no reply is sent here; the stored response is later completed through
 * ReauthResponseToSend.create and sent by its process method. A session for the sender is
 * registered if none exists, and the reauth server listener, when present, receives the request's
 * fields.
 */
package com.solmetro.gt.ndkproxy.icc.reauth.server;

import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.IccSession;
import com.solmetro.gt.ndkproxy.icc.IccSessionRegistrar;
import com.solmetro.gt.ndkproxy.icc.reauth.ReauthReqParams;
import com.solmetro.gt.ndkproxy.icc.reauth.ReauthRequestBaseCommand;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccTarget;
import icc.IccException;
import icc.MessageType;
import icc.ProtocolVersion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ReauthRequestToHandle extends ReauthRequestBaseCommand
{
  public ReauthRequestToHandle(IccManager iccManager, Map<String,Object> annotations)
  {
    super(iccManager, annotations);
  }

  /**
   * Replies with a null target and true as the final flag. The reply holds "code" and, only for
   * delegation refusals, "authError". A send failure is just logged, so callers carry on and
   * return normally.
   */
  private void sendError(String toApp, int errorCode, boolean flagAuthError)
  {
    HashMap<String,Object> args = new HashMap<String, Object>(2);
    args.put("code", Integer.valueOf(errorCode));
    if(flagAuthError)
    {
      args.put("authError", Boolean.TRUE);
    }
    try
    {
      iccManager.sendResponseUsingV2(toApp, null, args, MessageType.REAUTH_RESP, false, true);
    }
    catch (IccException e)
    {
      GTLog.DBGPRINTF(12, "Reauth: unable to send error\n");
    }
  }

  /**
   * Returns true on every path, including errors; failures reach toApp through sendError, not
   * through the return value.
   */
  public boolean process(String toApp, String from, String corrIdStr,
      ProtocolVersion iccProtocolVersion, String currentAuthDelegate)
  {
    GTLog.DBGPRINTF(16, "Reauth", "processReauthReq("+params+") IN (((((((((((((((((((((\n");
    GTLog.DBGPRINTF(16, "Reauth", "processReauthReq() annotations.size()="+params.size()+"\n");
    GTLog.DBGPRINTF(16, "Reauth", "processReauthReq() annotations.toString()="+params.toString()+"\n");

    ReauthReqParams reauthReqParams = new ReauthReqParams(params);

    // these are response annotations
    HashMap<String,Object> args = new HashMap<String, Object>(4);

    // The sender is refused with 500 and authError when the delegate string starts with its name,
    // e.g. from "a.b" against delegate "a.b.c". A null delegate skips the check.
    GTLog.DBGPRINTF(16, "Reauth", "processReauthReq: in auth delegation check\n");
    // check authentication delegation
    if(currentAuthDelegate!=null && currentAuthDelegate.startsWith(from))
    {
      GTLog.DBGPRINTF(12, "Reauth", "processReauthReq: "+
              "current AuthDelegate set to "+currentAuthDelegate+
              " reauthReq sent from"+from+"\n");
      sendError(toApp, 500, true);
      return true;
    }

    GTLog.DBGPRINTF(16, "Reauth", "processReauthReq: check for serverPublic\n");
    // A request without serverPublic gets 400 and nothing is stored in the holder.
    if( reauthReqParams.serverPublic == null )
    {
      sendError(toApp, 400, false);
      return true;
    }

    // we have good serverPublic now
    // make a dhContainer
    GTContainerCrypto dhContainer = new GTContainerCrypto();

    // register with dhContainer store
    _dhContainerStore.put(toApp, dhContainer);

    // The container was stored under toApp, the same name ReauthResponseToSend.process uses when
    // it reads the DH store. A key that setRemotePublicKey rejects is answered with 400.
    try
    {
      dhContainer.setRemotePublicKey(reauthReqParams.serverPublic);
    }
    catch (Exception e)
    {
      GTLog.DBGPRINTF(12, "Reauth", "processReauthReq(): "+e.getMessage()+"\n");
      sendError(toApp, 400, false);
      return true;
    }

    // we can create a target for response now
    IccTarget appInfo = null;
    // V1 puts corrIdStr in the third IccTarget argument; V2 puts it in the fourth with no version;
    // V2_1 to V2_6 also pass the request's version. Any other value, including null, leaves
    // appInfo null.
    if(iccProtocolVersion== ProtocolVersion.V1)
    {
      appInfo = new IccTarget(true, from, corrIdStr, null, null, toApp);
    } else if(iccProtocolVersion==ProtocolVersion.V2) {
      // we do not know which protocol version to send, using default
      appInfo = new IccTarget(true, from, null, corrIdStr, null, toApp);
    } else if( EnumSet.of(ProtocolVersion.V2_1,ProtocolVersion.V2_2,
                          ProtocolVersion.V2_3,ProtocolVersion.V2_4,
                          ProtocolVersion.V2_5,ProtocolVersion.V2_6).contains(iccProtocolVersion) ) {
      // we know which protocol version to send, using the one from the request
      appInfo = new IccTarget(true, from, null, corrIdStr, iccProtocolVersion, toApp);
    }

    if(appInfo==null)
    {
      GTLog.DBGPRINTF(12, "Reauth", "processReauthReq(): bad IccVersion"+iccProtocolVersion+"\n");
      // 505 answers a protocol version that produced no target.
      sendError(toApp, 505, false);
      return true;
    }

    // Create the response object.
    ReauthResponseToSend toSend = new ReauthResponseToSend(iccManager,args,
        reauthReqParams, appInfo );

    ReauthResponseHolder respHolder = ReauthResponseHolder.getInstance();
    // If the holder says it can proceed with this token, the new response replaces the stored one
    // and the method returns early, skipping session creation and the listener. Otherwise the
    // response is added under the token.
    if( respHolder.canProceedWithToken(reauthReqParams.token) ) {
      GTLog.DBGPRINTF(16, "Reauth", "processReauthReq: reauth_req dropped for " +
          reauthReqParams.token +"\n");
      respHolder.updateReauthResponseToSend(reauthReqParams.token, toSend);
      return true;
    }
    else {
      respHolder.addReauthResponseToSend(reauthReqParams.token, toSend);
    }

    // create an IccSession against "from" since someone wants to send from "from" and
    // there is no session
    IccSession session = IccSessionRegistrar.getInstance().find(from);
    // A missing session for from is created with toApp and the request's version.
    // SessionAlreadyExists means another add got there first, so the existing session is kept.
    if( session==null )
    {
      GTLog.DBGPRINTF(16, "Reauth", "processReauthReq: creating a session against "+from+"\n");
      try
      {
        IccSessionRegistrar.getInstance().add( from, new IccSession( toApp,iccProtocolVersion) );
      }
      catch (IccSessionRegistrar.SessionAlreadyExists e) { }
    }

    // now would be a good time to consult with the server listener
    if( iccManager!=null && iccManager.getReauthServerListener()!=null )
    {
      // The listener is told only after the response is stored, so a later
      // ReauthResponseToSend.create with this token can find it.
      iccManager.getReauthServerListener().accept(reauthReqParams.token, reauthReqParams.title,
          reauthReqParams.message, reauthReqParams.startTime, reauthReqParams.endTime,
          reauthReqParams.gracePeriod, reauthReqParams.enforced, reauthReqParams.requirePassword);
    }

    GTLog.DBGPRINTF(16, "Reauth", "processReauthReq() OUT )))))))))))))))))))))))))))))\n");
    return true;
  }

}
