/*
 * Drives BBDDeviceID through Robolectric. The first request generates an ID and stores it, and the
 * ID is delivered on the main looper. A second request returns that same ID, and the provider
 * binder serves it to peers. After the stored ID is deleted, a request stays pending until a
 * peer's ID broadcast arrives, and then it adopts that ID. The second test binds a peer whose
 * provider answers with an empty ID, and checks that a new ID is generated and broadcast only to
 * that peer's package. Both tests run AsyncTask bodies inline, so the main looper alone decides
 * when results arrive.
 */
package com.solmetro.gt.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.solmetro.gt.deviceid.algorithm.ProviderSelectorAlgorithm;
import com.solmetro.gt.deviceid.control.DeviceIDControl;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.provider.GTDeviceIDProviderService;
import com.solmetro.gt.deviceid.provider.IDeviceIDInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.context.ContextHolder;

/** The device ID is made once, kept and served to peers; an ID a peer broadcasts is taken when awaited. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BBDDeviceIDTest {

    @Test
    public void deviceIdIsObtainedOnceAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.getInstance().setContext(app);
        // AsyncTask bodies run on the calling thread, so their results reach ids only when the
        // main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> ids = new ArrayList<>();
        // The service is built only for its binder, and onHandleIntent is overridden to do
        // nothing. For a local binder, asInterface returns the stub itself, so provider calls stay
        // in-process.
        IDeviceIDInterface provider = IDeviceIDInterface.Stub.asInterface(
                new GTDeviceIDProviderService("test") {
                    @Override
                    protected void onHandleIntent(Intent intent) {
                    }
                }.onBind(null));

        // The callback appends to ids, so the list records every answer in the order it arrives.
        new BBDDeviceID().getBBDDeviceID(ids::add, true);
        assertTrue("the callback comes after the call", ids.isEmpty());
        // Idling delivers the pending result; if nothing had arrived, ids.get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        String id = ids.get(0);
        // A generated ID is expected to be 64 characters long.
        assertEquals(64, id.length());
        new BBDDeviceID().getBBDDeviceID(ids::add, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Both answers are the same string, which shows that the second request read the stored ID
        // instead of generating a new one.
        assertEquals(Arrays.asList(id, id), ids);
        // The binder hands peers the same stored ID that local callers get.
        assertEquals(id, provider.getDeviceId().getDeviceId());

        // Without an ID, a peer that asks for it is going to broadcast its own: that one is awaited.
        DeviceIDControl.getInstance().deleteBBDDeviceID();
        // Once the ID is deleted, the provider reports an empty ID.
        assertEquals("", provider.getDeviceId().getDeviceId());
        new BBDDeviceID().getBBDDeviceID(ids::add, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The list still holds two entries because this request is held, not answered, while no ID
        // is stored.
        assertEquals(2, ids.size());
        // This stands for the peer's broadcast; the receiver only gets it when the looper is
        // idled.
        app.sendBroadcast(new Intent("com.garrobex.bbd.intent.action.ACTION_ID_BROADCAST")
                .putExtra("DeviceIDObject", new BBDDeviceIDObject("PEER-ID", 1001)));
        shadowOf(Looper.getMainLooper()).idle();
        // The held request is answered with the peer's ID.
        assertEquals("PEER-ID", ids.get(2));
        // The peer's ID is also stored, since the provider now serves it.
        assertEquals("PEER-ID", provider.getDeviceId().getDeviceId());

        // With no active admin (null on a device), the UEM app's MDM is off: it ranks below a work app.
        ReflectionHelpers.setField(shadowOf(app.getSystemService(DevicePolicyManager.class)), "deviceAdmins", null);
        // Both packages are registered as services that answer the ID command intent, with the
        // work app added second.
        for (String name : new String[] {"com.rim.mobilefusion.client", "com.solmetro.gcs"}) {
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = name;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.garrobex.bbd.intent.action.ACTION_ID_COMMAND"), service);
        }
        // The work app must head the list even though it was registered after the UEM client.
        assertEquals("com.solmetro.gcs", new ProviderSelectorAlgorithm().getPotentialProviders().get(0).getPackageName());
    }

    /** A provider that never answers is passed over; the new ID goes to the providers alone. */
    @Test(timeout = 60000)
    public void silentProviderIsPassedOverAndGetsTheNewId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.getInstance().setContext(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the search waits on the thread its connection needs
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.peer";
        // Naming the service class lets the explicit bind intent below match this entry.
        service.serviceInfo.name = "com.example.peer.IdService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.garrobex.bbd.intent.action.ACTION_ID_COMMAND"), service);
        // Binding that exact component returns the stub below instead of starting a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClassName("com.example.peer", "com.example.peer.IdService"),
                new ComponentName("com.example.peer", "com.example.peer.IdService"), new IDeviceIDInterface.Stub() {
                    @Override
                    public BBDDeviceIDObject getDeviceId() {
                        // An empty ID gives the search nothing usable, so this provider counts as
                        // silent.
                        return new BBDDeviceIDObject("", 0);
                    }
                });
        // With no local ID and no usable peer answer, the only outcome left is a newly generated
        // ID.
        DeviceIDControl.getInstance().deleteBBDDeviceID();
        List<String> ids = new ArrayList<>();

        new BBDDeviceID().getBBDDeviceID(ids::add, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(64, ids.get(0).length());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast is sent, and it is addressed to the one known provider package.
        assertEquals(1, sent.size());
        assertEquals("com.example.peer", sent.get(0).getPackage());
    }
}
