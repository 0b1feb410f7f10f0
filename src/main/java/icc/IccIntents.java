/*
 * Builds and parses ICC intents and URLs. Outgoing, buildIccUrl puts the protocol version in the
 * URI host and the command in the first path segment. Each annotation value is serialized, then
 * Base64-encoded into the query. Incoming, parseReceivedIntent reverses this in order: it finds
 * the sender, checks the scheme suffix, reads the version and command, then splits the query and
 * decodes each value through a whitelisting stream. buildReceivedIntent wraps the result with the
 * sender's PendingIntent in an IccMessage. The version helpers let callers gate behaviour on the
 * protocol version.
 */
package icc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import app.activation.IccTarget;
import app.device.compat.VersionComparator;
import app.device.compat.WhitelistObjectInputStream;
import app.context.ContextHolder;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IccIntents {

    private static final String logTag = "IccProtocol";

    /**
     * The sender is known only from the creator package of the PendingIntent in the
     * GD_ICC_SYSTEM_BUNDLE extra. The class name is a fixed constant, never read from the intent.
     * Returns null when that extra is absent.
     */
    public static ComponentName getSenderComponent(Intent intent) {
        ComponentName senderComponent = null;
        PendingIntent senderPendingIntent = intent.getParcelableExtra("GD_ICC_SYSTEM_BUNDLE");
        if (senderPendingIntent != null) {
            GTLog.DBGPRINTF(16, "identityDiscovery PendingIntent exists\n");
            String senderPackage = senderPendingIntent.getCreatorPackage();
            GTLog.DBGPRINTF(16, "identityDiscovery Sending Package Name is = " + senderPackage + "\n");
            senderComponent = new ComponentName(senderPackage, "com.solmetro.gd.service.GDIccService");
        }
        return senderComponent;
    }

    public static String getCallingAppId(Intent callingIntent) {
        // V1 and V2 give null. Any other version goes on to the PendingIntent check, including
        // null from a URI with no host. A sender package "p.q" yields "p.q." followed by the fixed
        // service class name.
        if (isAboveV2(getIntentIccVersion(callingIntent))) {
            ComponentName senderComponent = getSenderComponent(callingIntent);
            if (senderComponent == null) {
                //no calling component - error, do nothing
                GTLog.DBGPRINTF(12, "processIccIntent No Calling Component Error, don't process\n");
                return null;
            }
            return (senderComponent.getPackageName() + "." + senderComponent.getClassName());
        } else {
            GTLog.DBGPRINTF(12, "applicationWhichCalledBringToFront called with ICC version prior to v2.5\n");
            return null;
        }
    }

    /**
     * Check if intent has to be consumed as ICC command.
     * All ICC URI schemes end with sc2.
     * Use just simple check by substring.
     *
     * @param intent received intent
     * @return true if URI is ICC URI
     */
    public static boolean isIccScheme(final Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            GTLog.DBGPRINTF(16, logTag, "checkICCScheme(): intent is not consumed because of empty uri\n");
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            GTLog.DBGPRINTF(16, logTag, "checkICCScheme(): intent is not consumed because of empty scheme\n");
            return false;
        }
        int size = scheme.length();
        // last 3 chars should be sc2. Try to check by substring. This is code simplification.
        if (size > "sc2".length()) {
            // Reached only for schemes longer than three characters, so a bare "sc2" returns
            // false. "appsc2" passes, while "appsc3" or "appSC2" fail.
            String suffix = scheme.substring(size - 3);
            if (!"sc2".equals(suffix)) {
                GTLog.DBGPRINTF(16, logTag, "checkICCScheme(): sent intent is not consumed, suffix=" + suffix + "\n");
                return false;
            }
            return true;
        }
        return false;
    }

    public static String buildIccUrl(String appId, String scheme, MessageType commandType,
            ProtocolVersion protocolVersion, Map<String, Object> annotations) {
        // Support for externalized annotations:
        String requestAttributes = encodeAnnotations(annotations);

        // Define base old format of the icc url
        String url = String.format("%s.%s://%s/%s?%s", appId, scheme, protocolVersion.toString(),
                commandType.getWireName(), requestAttributes);

        // new format from version 2.6 on
        if (VersionComparator.compareVersions(protocolVersion.toString(), ProtocolVersion.V2_6.toString()).intValue() >= 0) {
            url = String.format("x-bb-icc.%s://%s/%s?%s", scheme, protocolVersion.toString(),
                    commandType.getWireName(), requestAttributes);
        }

        return url;
    }

    /**
     * Sets only the action; data, component and extras stay empty.
     */
    public static Intent createIccCommandIntent() {
        Intent intent = new Intent();
        intent.setAction("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
        return intent;
    }

    private static ObjectInputStream createAnnotationStream(InputStream byteStream) throws IOException {
        // This is the only stream parseAnnotation reads through. It is given just these value
        // classes to accept.
        return (new WhitelistObjectInputStream(byteStream, Integer.class, Long.class, Boolean.class, String.class,
                byte[].class, Number.class));
    }

    public static PendingIntent createFrontActivityIntent(IccTarget iccTarget) {
        Intent statusIntent = new Intent();
        statusIntent.setClassName(iccTarget.getPackageName(),
                "com.solmetro.gt.ndkproxy.icc.IccActivity");
        statusIntent.putExtra(
                "ICC_internal_activity_FRONT_command", true);

        // FLAG_MUTABLE is added unless both the device SDK and the app's targetSdkVersion are at
        // most R (API 30). A device at 31 with target 30 gets it; 30 with 30 does not.
        int sdkVersion = Build.VERSION.SDK_INT;
        int targetSdkVersion = ContextHolder.getInstance().getContext().getApplicationInfo().targetSdkVersion;
        // fill-in flags for action, data, component and package; mutable above API 30
        int pendingFlags = Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA | Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE
                | (sdkVersion <= Build.VERSION_CODES.R && targetSdkVersion <= Build.VERSION_CODES.R ? 0 : PendingIntent.FLAG_MUTABLE);

        // The request code is fixed at 100 and the base intent differs only by package. Android's
        // matching ignores extras, so repeated calls for the same target resolve to the same
        // PendingIntent.
        return PendingIntent.getActivity(ContextHolder.getInstance()
                .getContext(), 100, statusIntent,
                pendingFlags);
    }

    /**
     * keyPos is the first '=', so the key never holds '=' while the value may. %3D is restored to
     * '=' padding before URL-safe Base64 decoding: "k=abc%3D" gives key "k" and text "abc=". The
     * decoded object replaces any earlier value under that key.
     */
    private static void parseAnnotation(Map<String, Object> annotations, String keyValuePair, int keyPos) {
        String key = keyValuePair.substring(0, keyPos);
        String valuePart = keyValuePair.substring(keyPos + 1);
        String valueBase64 = valuePart.replaceAll("%3D", "=");
        ObjectInputStream inStream = null;
        try {
            byte[] serializedData = Base64.decode(valueBase64, Base64.URL_SAFE);
            inStream = createAnnotationStream(new ByteArrayInputStream(serializedData));
            Object object = inStream.readObject();
            annotations.put(key, object);
        } catch (IOException e) {
            GTLog.DBGPRINTF(12, logTag, "receiveIntent(): IOException thrown\n");
        } catch (ClassNotFoundException e) {
            GTLog.DBGPRINTF(12, logTag, "receiveIntent(): ClassNotFoundException thrown\n");
        } catch (IllegalArgumentException e) {
            GTLog.DBGPRINTF(12, logTag, "receiveIntent(): IllegalArgumentException thrown\n");
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    // swallow
                }
            }
        }
    }

    public static boolean isNotV1(ProtocolVersion version) {
        // A null version also counts as not V1.
        return version != ProtocolVersion.V1;
    }

    public static ProtocolVersion getIntentIccVersion(final Intent inboundIntent) {
        // The intent must carry a data URI; its host is read directly.
        return getUriIccVersion(inboundIntent.getData());
    }

    public static ProtocolVersion getUriIccVersion(Uri uri) {
        // The host is where buildIccUrl wrote the version's string form. A URI without a host
        // gives null.
        String host = uri.getHost();

        if (host == null) {
            GTLog.DBGPRINTF(16, logTag, "getIccVersion(): version is not present\n");
            return null;
        }

        GTLog.DBGPRINTF(16, logTag, "getIccVersion(): version:" + host + "\n");
        return ProtocolVersion.fromWireValue(host);
    }

    public static ProtocolVersion getBundleIccVersion(final Bundle inboundBundle) {
        // A missing bundle or key passes null to fromWireValue. Otherwise Float.toString renders
        // the value, so 2.5f becomes "2.5" and 2f becomes "2.0".
        return ProtocolVersion.fromWireValue(inboundBundle != null && inboundBundle.containsKey("GD_ICC_VERSION")
                ? Float.toString(inboundBundle.getFloat("GD_ICC_VERSION")) : null);
    }

    /**
     * @param uri ICC URI to parse
     * @return command part from ICC protocol, if available
     */
    public static MessageType getIccCommandType(final Uri uri) {
        final List<String> urlPaths = uri.getPathSegments();
        GTLog.DBGPRINTF(16, logTag, "getIntentICCCommandType(): urlPaths:" + urlPaths + "\n");
        String strCommandType = null;
        // Only the first path segment names the command: "/cmd/extra" gives "cmd". An empty path
        // passes null to fromWireName.
        if (!urlPaths.isEmpty()) {
            strCommandType = urlPaths.get(0);
            GTLog.DBGPRINTF(16, logTag, "getIntentICCCommandType(): command:" + strCommandType + "\n");
        }

        return MessageType.fromWireName(strCommandType);
    }

    public static IccMessage buildReceivedIntent(android.content.Intent intent, ComponentName senderComponent) {
        RequestParams params = parseReceivedIntent(intent, senderComponent);
        if (params == null) {
            return null;
        }

        PendingIntent systemIntent = null;

        // An intent flagged ICC_Intent_Queued gets a null PendingIntent, even when the system
        // bundle extra is present.
        if (!intent.getBooleanExtra("ICC_Intent_Queued", false)) {
            systemIntent = intent.getParcelableExtra("GD_ICC_SYSTEM_BUNDLE");
        }

        return new IccMessage(params, systemIntent);
    }

    public static boolean isKnownVersion(ProtocolVersion protocolVersion) {
        // Null and any version outside this set are reported unknown, since EnumSet.contains is
        // false for both.
        return EnumSet.of(
                ProtocolVersion.V1, ProtocolVersion.V2, ProtocolVersion.V2_1,
                ProtocolVersion.V2_2, ProtocolVersion.V2_3, ProtocolVersion.V2_4,
                ProtocolVersion.V2_5, ProtocolVersion.V2_6).contains(protocolVersion);
    }

    public static RequestParams parseReceivedIntent(Intent intent, ComponentName senderComponent) {
        String targetAppId;
        String senderAppPkg = null, senderAppActivity = null;

        // Without a sender component, the TITLE, CC and BCC extras give the target id, sender
        // package and sender activity. With no extras, the target is null and the intent is
        // rejected.
        if (senderComponent == null) {
            if (intent.getExtras() != null) {
                targetAppId = intent.getExtras().getString("android.intent.extra.TITLE");
                senderAppPkg = intent.getExtras().getString("android.intent.extra.CC");
                senderAppActivity = intent.getExtras().getString("android.intent.extra.BCC");
            } else {
                targetAppId = null;
            }
        } else {
            // The target id takes the "package.class" form that getCallingAppId also builds.
            targetAppId = senderComponent.getPackageName() + "." + senderComponent.getClassName();
            senderAppPkg = senderComponent.getPackageName();
            senderAppActivity = senderComponent.getClassName();
        }

        GTLog.DBGPRINTF(16, logTag, "onReceivedIntent(): targetAppId: "
                + targetAppId + ", senderAppPkg: " + senderAppPkg + ", senderAppActivity: " + senderAppActivity + "\n");

        if (targetAppId == null) {
            GTLog.DBGPRINTF(16, logTag, "onReceivedIntent(): app id unavailable\n");
            return null;
        }

        Uri androidUri = intent.getData();

        // Rejects a missing data URI or a scheme not ending in sc2 before the URI is read further.
        if (!isIccScheme(intent)) {
            return null;
        }

        // Get icc version: if not present just return.
        ProtocolVersion protocolVersion = getUriIccVersion(androidUri);
        if (protocolVersion == null) {
            return null;
        }
        // Get icc command: if wrong syntax just return. No need for status.
        MessageType commandType = getIccCommandType(androidUri);
        if (commandType == null) {
            GTLog.DBGPRINTF(16, logTag, "onReceivedIntent(): wrong ICC syntax.\n");

            return null;
        }

        // Get query section of path: if wrong syntax just return. No need for
        // status.
        String query = androidUri.getQuery();
        if (query == null) {
            GTLog.DBGPRINTF(16, logTag, "onReceivedIntent(): wrong ICC syntax QAZS.\n");
            return null;
        }

        // Parse the content of query; every request parameter has key and value
        Map<String, Object> annotations = new HashMap<String, Object>();

        int maxPos;
        int keyPos;
        String keyValuePair;

        // Pairs are cut from the front of the query at each '&'. For "a=X&b=Y", maxPos 3 gives
        // "a=X"; the rest, "b=Y", has no '&', so maxPos is 3 again and the length check then ends
        // the loop. An empty query, or one starting with '&', gives maxPos 0 and parses nothing.
        maxPos = query.indexOf('&');
        if (maxPos == -1) {
            maxPos = query.length();
        }
        while (maxPos > 0) {
            // Get first pair of key/value
            keyValuePair = query.substring(0, maxPos);
            keyPos = keyValuePair.indexOf('=');
            // A pair with no '=' or an empty key stops parsing, dropping every later pair.
            if (keyPos > 0) {
                parseAnnotation(annotations, keyValuePair, keyPos);
            } else {
                break;
            }

            // Check is there more key/value pair
            if (query.length() > ++maxPos) {
                query = query.substring(maxPos);
                maxPos = query.indexOf('&');
                if (maxPos == -1) {
                    maxPos = query.length();
                }
            } else {
                break;
            }
        }

        GTLog.DBGPRINTF(16, logTag, "onReceivedIntent() processed annotations.size()=" + annotations.size() + "\n");

        RequestParams params = new RequestParams();
        params.destination = targetAppId;
        // These fields are reused: action holds the sender package and payload the sender
        // activity. IccMessage reads them back through getSenderPackage and getSenderActivity.
        params.action = senderAppPkg;
        params.payload = senderAppActivity;
        // token is always "sc2", whatever the full scheme was, e.g. "x-bb-icc.sc2".
        params.token = "sc2";
        params.protocolVersion = protocolVersion;
        params.messageType = commandType;
        params.extras = annotations;
        GTLog.DBGPRINTF(16, logTag, "onReceivedIntent() OUT\n");
        return params;
    }

    private static String encodeAnnotations(Map<String, Object> annotations) {
        GTLog.DBGPRINTF(16, logTag, "processAnnotationsForURL() IN:  annotations.size:" + annotations.size() + "\n");
        String encoded;

        // Support for externalized annotations: URL query
        encoded = "";
        boolean first = true;
        // Query order follows the map's iteration order.
        for (Map.Entry<String, Object> entry : annotations.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Set up the output streams to serialize the value
            ObjectOutputStream oStream = null;
            ByteArrayOutputStream baos;
            byte[] serializedData = null;

            // serialize object
            baos = new ByteArrayOutputStream();
            try {
                oStream = new ObjectOutputStream(baos);
                // Each value gets its own stream, so parseAnnotation rebuilds it with a single
                // readObject.
                oStream.writeObject(value);
                oStream.flush();
                oStream.close();
                serializedData = baos.toByteArray();
                baos.close();
            } catch (IOException e) {

                // A value that fails to serialize is left out of the query.
                GTLog.DBGPRINTF(12, logTag, "processAnnotationsForURL(): IOException\n");
            }

            // Padding '=' becomes %3D, so the only literal '=' in a pair is the separator
            // parseAnnotation splits on. first flips only when a pair is written, so a skipped
            // entry never leaves a stray '&'.
            if (serializedData != null) {
                // base64 encode the serialized data
                String base64String = Base64.encodeToString(serializedData,
                        Base64.URL_SAFE);
                // encode '='
                base64String = base64String.replaceAll("=", "%3D");
                String query;
                if (first == false) {
                    query = String.format("&" + "%s=%s", key, base64String);
                } else {
                    query = String.format("%s=%s", key, base64String);
                    first = false;
                }
                encoded = encoded.concat(query);
            }

        }
        return encoded;
    }

    public static boolean isAboveV2(final ProtocolVersion version) {
        // Any version other than V1 and V2, null included, counts as above V2.
        boolean isV1 = (version == ProtocolVersion.V1), isV2 = (version == ProtocolVersion.V2);
        return !isV1 && !isV2;
    }

    /**
     * @param protocolVersion protocol version of received / sent intent
     * @return true if protocolVersion is 2.5 or higher
     */
    public static boolean isAtLeastV2_5(ProtocolVersion protocolVersion) {
        // Compares string forms through VersionComparator, like the 2.6 check in buildIccUrl, not
        // enum order.
        return VersionComparator.compareVersions(protocolVersion.toString(),
                ProtocolVersion.V2_5.toString()).intValue() >= 0;
    }
}
