/*
 * Checks the ICC URL codec. buildIccUrl puts a scheme, version and message type in the URL and the
 * annotations in its query. parseReceivedIntent reads them back, takes three fields from intent
 * extras, and lets a PendingIntent's component override them. Further tests cover wire-version
 * parsing and comparisons, reading GD_ICC_VERSION from meta-data, and how IccActivity chooses
 * which activity to start.
 */
package icc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.intune.bridge.LogoutActivity;
import com.solmetro.gt.ndkproxy.icc.IccActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The side-channel URL and the ICC version rules every ICC message goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IccIntentsTest {

    @Test
    public void iccUrlIsBuiltAndParsedBack() {
        Map<String, Object> annotations = new HashMap<>();
        annotations.put("requestId", "com.a.Svc_svc_1");
        annotations.put("port", 4242);
        annotations.put("connect", Boolean.TRUE);
        annotations.put("clientCert", new byte[] {1, 2, 3});
        annotations.put("sent", new Date());
        String url = IccIntents.buildIccUrl("com.b.Svc", "sc2", MessageType.CON_REQ, ProtocolVersion.V2_5, annotations);
        // Below 2.6 the scheme is the service name joined to the suffix, and version and message
        // type fill the host and path.
        assertTrue(url, url.startsWith("com.b.Svc.sc2://2.5/CON_REQ?"));

        // EXTRA_TITLE, EXTRA_CC and EXTRA_BCC come back as destination, action and payload.
        Intent intent = IccIntents.createIccCommandIntent().setData(Uri.parse(url))
                .putExtra(Intent.EXTRA_TITLE, "com.b.Svc").putExtra(Intent.EXTRA_CC, "com.a")
                .putExtra(Intent.EXTRA_BCC, "com.a.Svc");
        RequestParams params = IccIntents.parseReceivedIntent(intent, null);
        assertEquals("com.b.Svc", params.destination);
        assertEquals("com.a", params.action);
        assertEquals("com.a.Svc", params.payload);
        assertEquals(ProtocolVersion.V2_5, params.protocolVersion);
        assertEquals(MessageType.CON_REQ, params.messageType);
        assertEquals("com.a.Svc_svc_1", params.extras.get("requestId"));
        // The Integer, the Boolean and the byte array keep their types through the query string
        // instead of coming back as text.
        assertEquals(4242, params.extras.get("port"));
        assertEquals(Boolean.TRUE, params.extras.get("connect"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) params.extras.get("clientCert"));
        // Only the whitelisted value types come back.
        assertFalse(params.extras.containsKey("sent"));
        // A key without a value ends the parse without failing.
        intent.setData(Uri.parse(url.replace("?", "?flag&")));
        assertEquals(MessageType.CON_REQ, IccIntents.parseReceivedIntent(intent, null).messageType);

        // From 2.6 on the scheme is x-bb-icc; the sender named by the PendingIntent overrides the extras.
        intent.setData(Uri.parse(IccIntents.buildIccUrl("com.b.Svc", "sc2", MessageType.FRONT, ProtocolVersion.V2_6, annotations)));
        assertTrue(intent.getDataString().startsWith("x-bb-icc.sc2://2.6/FRONT?"));
        // A given component replaces the extras: destination becomes its package and class, and
        // action becomes its package.
        params = IccIntents.parseReceivedIntent(intent, new ComponentName("com.c", "com.solmetro.gd.service.GDIccService"));
        assertEquals("com.c.com.solmetro.gd.service.GDIccService", params.destination);
        assertEquals("com.c", params.action);
        assertEquals(MessageType.FRONT, params.messageType);

        // Not an ICC URL.
        assertNull(IccIntents.parseReceivedIntent(intent.setData(Uri.parse("https://example.com/FRONT?a=b")), null));
    }

    @Test
    public void versionRules() {
        // Known strings map to their constant, a version above the known range maps to
        // NEXT_VERSION, and one below it maps to null.
        assertEquals(ProtocolVersion.V2_4, ProtocolVersion.fromWireValue("2.4"));
        assertEquals(ProtocolVersion.NEXT_VERSION, ProtocolVersion.fromWireValue("3.1"));
        assertNull(ProtocolVersion.fromWireValue("1.5"));
        // NEXT_VERSION parses, but is not counted as a known version.
        assertFalse(IccIntents.isKnownVersion(ProtocolVersion.NEXT_VERSION));

        // The helpers are strict at their bounds: V2 is not above V2, and V2_4 is not at least
        // 2.5.
        assertFalse(IccIntents.isNotV1(ProtocolVersion.V1));
        assertFalse(IccIntents.isAboveV2(ProtocolVersion.V2));
        assertTrue(IccIntents.isAboveV2(ProtocolVersion.V2_1));
        assertFalse(IccIntents.isAtLeastV2_5(ProtocolVersion.V2_4));
        assertTrue(IccIntents.isAtLeastV2_5(ProtocolVersion.V2_6));

        // A peer's GD_ICC_VERSION meta-data is read as a float.
        Bundle metaData = new Bundle();
        // The value is stored as a float, since that is the type the meta-data is read as.
        metaData.putFloat("GD_ICC_VERSION", 2.6f);
        assertEquals(ProtocolVersion.V2_6, IccIntents.getBundleIccVersion(metaData));
        // A missing key gives null, not a default version.
        assertNull(IccIntents.getBundleIccVersion(new Bundle()));
    }

    @Test
    public void iccActivityBringsOnlyAnotherAppsActivityToFront() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName peer = new ComponentName("com.peer", "com.peer.MainActivity");
        // The peer component passed in the extra is started as it is.
        Robolectric.buildActivity(IccActivity.class, new Intent().putExtra("ICC_CustomActivityClass_Key", peer)).create();
        assertEquals(peer, shadowOf(app).getNextStartedActivity().getComponent());

        // A component of this app is not started for the caller; the app's own front activity is.
        Robolectric.buildActivity(IccActivity.class, new Intent().putExtra("ICC_CustomActivityClass_Key",
                new ComponentName(app, LogoutActivity.class))).create();
        // The earlier start was already taken off the queue, so this reads only the second
        // activity's start.
        assertEquals("com.solmetro.gd.ui.GDInternalActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
