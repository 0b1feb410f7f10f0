/*
 * Sends ICC side-channel messages to a peer, taking the wearable path when NodeAddressUtil treats
 * the address as a wear node and an Android intent otherwise. For intents, the URL built by
 * IccIntents becomes the intent data and the protocol version picks the delivery: an activity
 * start on the V1 route, startService below V2_3, and IntentSender from V2_3 on. Intent sends
 * return small integer codes: 1 sent, 2 no activity, 3 permission refused, 5 service start failed,
 * 6 sent but possibly failed on an affected platform. resolveTarget supplies the IccTarget that
 * the send methods take.
 */
package icc.sidechannel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import icc.IccIntents;
import icc.MessageType;
import icc.ProtocolVersion;
import app.activation.IccTarget;
import app.activation.IntentSender;
import app.activation.PackageManagerUtils;
import app.context.ContextHolder;
import app.device.compat.AndroidVersionChecker;
import app.zenbedex.ZenbeDexManager;
import app.zenbedex.NodeAddressUtil;
import app.zenbedex.WearableAdaptor;

import java.util.Map;

public final class SideChannelSignallingImpl
{
    /**
     * Log tag, assigned in the static block at the end of the class.
     */
    private static final String TAG;
    
    /**
     * The constructor only logs entry and exit; the instance holds no state.
     */
    public SideChannelSignallingImpl() {
        super();
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "SideChannelSignallingServiceImpl(): IN\n");
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "SideChannelSignallingServiceImpl(): OUT\n");
    }
    
    /**
     * When the adaptor status is not 1, start() is called and that status is returned. 104 means
     * no ZenbeDexManager exists yet. 105 means the sub-container info lacks an address or a
     * name.
     */
    private int sendToWear(final String appId, final IccTarget iccTarget, final String scheme, final ProtocolVersion protocolVersion, final MessageType messageType, final Map<String, Object> map) {
        final WearableAdaptor instance = WearableAdaptor.getInstance();
        final int status = instance.getStatus();
        int result = 0;
        if (status != 1) {
            instance.start();
            result = status;
        }
        else {
            final ZenbeDexManager existingInstance = ZenbeDexManager.getExistingInstance();
            if (existingInstance == null) {
                instance.start();
                result = 104;
            }
            else {
                final ZenbeDexManager.ContainerInfo subContainerInfo = existingInstance.getSubContainerInfo();
                // A null sub-container info passes this check; only a present info missing its
                // address or name gives 105.
                if (subContainerInfo != null && (subContainerInfo.address == null || subContainerInfo.name == null)) {
                    instance.start();
                    result = 105;
                }
                else {
                    instance.getConnection().connect();
                    throw null;
                }
            }
        }
        return result;
    }
    
    /**
     * Builds the ICC URL from appId, scheme, type, version and map, and restricts the intent to the target
     * package. V1 goes to an activity; later versions go to the target's service.
     */
    private int sendIntentMessage(final String appId, final IccTarget iccTarget, final String scheme, final ProtocolVersion protocolVersion, final MessageType messageType, final Map<String, Object> map) {
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData() version = " + protocolVersion + "\n");
        // appId, scheme, type, version and map all go into the URL; the same appId is also put
        // under the TITLE extra later.
        final String urlWithData = IccIntents.buildIccUrl(appId, scheme, messageType, protocolVersion, map);
        boolean toService = false;
        final Uri data = Uri.parse(urlWithData);
        final Intent command = IccIntents.createIccCommandIntent();
        command.setData(data);
        // setPackage restricts resolution to the target package; setClassName below then names the
        // exact component within it.
        command.setPackage(iccTarget.getPackageName());
        // isNotV1 false means the V1 route: the message is delivered by starting an activity.
        if (!IccIntents.isNotV1(protocolVersion)) {
            // A target without a declared activity falls back to IccActivity's class name inside
            // the target package.
            if (iccTarget.getActivityName() != null) {
                GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData() dest activity:" + iccTarget.getActivityName() + "\n");
                GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData() dest package:" + iccTarget.getPackageName() + "\n");
                command.setClassName(iccTarget.getPackageName(), iccTarget.getActivityName());
            }
            else {
                GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData() dest activity:" + IccActivity.class.getName() + "\n");
                command.setClassName(iccTarget.getPackageName(), IccActivity.class.getName());
            }
            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity, as the held context may be; EXCLUDE_FROM_RECENTS keeps the started
            // activity out of the recents list.
            command.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            command.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // On the V1 route BCC always carries IccActivity's name, even when the target's own
            // activity class was chosen above.
            command.putExtra("android.intent.extra.BCC", IccActivity.class.getName());
        }
        else {
            // toService selects the service route; it decides below between startMessageActivity
            // and the service send.
            toService = true;
            // Later versions address the target's service, whose name is also copied into BCC.
            command.setClassName(iccTarget.getPackageName(), iccTarget.getServiceName());
            command.putExtra("android.intent.extra.BCC", iccTarget.getServiceName());
        }
        try {
            GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): target app is: " + iccTarget.getPackageName() + ", sender is: " + ContextHolder.getInstance().getContext().getPackageName() + "\n");
            // Both routes carry appId under TITLE and the sender's own package under CC.
            command.putExtra("android.intent.extra.TITLE", appId);
            command.putExtra("android.intent.extra.CC", ContextHolder.getInstance().getContext().getPackageName());
            if (!toService) {
                this.startMessageActivity(command, messageType);
            }
            else {
                GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): Sending To Service\n");
                // Above V2 the intent also carries a front-activity intent for the target under
                // GD_ICC_SYSTEM_BUNDLE.
                if (IccIntents.isAboveV2(protocolVersion)) {
                    GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): Adding ICC Identity\n");
                    command.putExtra("GD_ICC_SYSTEM_BUNDLE", IccIntents.createFrontActivityIntent(iccTarget));
                }
                // Enum order follows version order, so V2_3 through V2_6 and NEXT_VERSION go
                // through IntentSender, while earlier versions use startService.
                if (protocolVersion.compareTo(ProtocolVersion.V2_3) >= 0) {
                    new IntentSender(command).send(messageType);
                }
                else {
                    // Any exception from startService, a SecurityException included, is caught
                    // here and returns 5, so the outer catches never see it on this route.
                    try {
                        ContextHolder.getInstance().getContext().startService(command);
                    }
                    catch (Exception ex) {
                        GTLog.DBGPRINTF(12, SideChannelSignallingImpl.TAG, "startService Exception: " + ex.toString() + "\n");
                        return 5;
                    }
                }
            }
            GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): sent intent " + messageType + "\n");
        }
        catch (ActivityNotFoundException ex2) {
            // Reached from startActivity or IntentSender.send; returns 2 without the failure check
            // below.
            GTLog.DBGPRINTF(12, SideChannelSignallingImpl.TAG, "sendSideChannelData(): activity not found\n");
            return 2;
        }
        catch (SecurityException ex3) {
            // Returns 3 for a SecurityException raised outside the startService route.
            GTLog.DBGPRINTF(12, SideChannelSignallingImpl.TAG, "sendSideChannelData(): permission denied. App is not able to communicate with specified app\n");
            return 3;
        }
        // Only after a send that threw nothing: affected platforms below V2_5 return 6 instead of
        // 1, as the send may have failed.
        if (this.shouldWarnFailure(protocolVersion)) {
            GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): Sending of message may have failed\n");
            return 6;
        }
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): OUT\n");
        return 1;
    }
    
    /**
     * Starts the prepared intent as an activity from the held context; ActivityNotFoundException
     * and SecurityException reach the caller's catches.
     */
    private void startMessageActivity(final Intent intent, final MessageType messageType) {
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): Sending To Activity " + messageType + "\n");
        // Only CON_REQ gets GTUtils.waitFor(100L) before the activity start; other types start at
        // once.
        if (messageType == MessageType.CON_REQ) {
            GTUtils.waitFor(100L);
        }
        ContextHolder.getInstance().getContext().startActivity(intent);
    }
    
    private boolean shouldWarnFailure(final ProtocolVersion protocolVersion) {
        // Enum compareTo uses declaration order: for V2_3, V2_5.compareTo(V2_3) > 0, so an
        // affected platform gives true; V2_5, V2_6 and NEXT_VERSION give false.
        return AndroidVersionChecker.isAffectedPlatform() && ProtocolVersion.V2_5.compareTo(protocolVersion) > 0;
    }
    
    /**
     * A wear address gets an IccTarget built directly from it; any other address is looked up
     * through PackageManagerUtils. The target is returned either way.
     */
    public IccTarget resolveTarget(final String address) {
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "canSendSideChannelData(" + address + ") IN\n");
        IccTarget iccTarget;
        boolean found;
        // found is only logged: wear addresses always log false, even though a target is still
        // built and returned.
        if (NodeAddressUtil.isGdWear(address)) {
            GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "canSendSideChannelData GDWear Message\n");
            iccTarget = new IccTarget(true, address, address, null, null, address);
            found = false;
        }
        else {
            // The result is returned even when isFound is false, so callers must check it before
            // sending.
            iccTarget = PackageManagerUtils.findIccComponent(address);
            found = iccTarget.isFound();
        }
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "canSendSideChannelData(" + address + ") OUT: " + found + "\n");
        return iccTarget;
    }
    
    public String describeState() {
        WearableAdaptor.getInstance().getConnection().connect();
        throw null;
    }
    
    public int sendBundle(final String address, final MessageType messageType, final Bundle bundle) {
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): IN " + address + "\n");
        int status;
        // Only wear addresses can carry a bundle; a wear adaptor status other than 1 is returned
        // as is.
        if (NodeAddressUtil.isGdWear(address)) {
            final WearableAdaptor instance = WearableAdaptor.getInstance();
            status = instance.getStatus();
            if (status == 1) {
                instance.getConnection().connect();
                throw null;
            }
        }
        else {
            GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData Bundle Not supported for non GDWear inter device communication\n");
            // Any non-wear address returns 2 without sending.
            status = 2;
        }
        return status;
    }
    
    /**
     * Public send entry; callers pass the IccTarget, such as one returned by resolveTarget.
     */
    public int sendSideChannelData(final String appId, final IccTarget iccTarget, final String scheme, final ProtocolVersion protocolVersion, final MessageType messageType, final Map<String, Object> map) {
        GTLog.DBGPRINTF(16, SideChannelSignallingImpl.TAG, "sendSideChannelData(): IN " + appId + " " + appId + "\n");
        GTLog.DBGPRINTF(14, SideChannelSignallingImpl.TAG, "sendSideChannelData() sending: " + messageType + "\n");
        // Routing depends only on appId; a wear address takes sendToWear and the remaining
        // arguments pass straight through.
        if (NodeAddressUtil.isGdWear(appId)) {
            return this.sendToWear(appId, iccTarget, scheme, protocolVersion, messageType, map);
        }
        return this.sendIntentMessage(appId, iccTarget, scheme, protocolVersion, messageType, map);
    }
    
    static {
        // Every method logs under this tag, so all of this class's GTLog lines carry it.
        TAG = "SideChannelSignallingServiceImpl";
    }
}
