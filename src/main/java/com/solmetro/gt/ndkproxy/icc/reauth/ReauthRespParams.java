/*
 * Reads a reauthentication response map into typed public fields with ValueConverter, matching
 * fixed keys and ignoring the rest, and leaving a field null when its key is absent.
 * ReauthResponseToHandle treats a non-null errorCode as failure, reads authError to decide whether
 * the delegation listener is told, and uses clientPublic and securePackage for key agreement and
 * decryption.
 */
package com.solmetro.gt.ndkproxy.icc.reauth;

import app.activation.ValueConverter;

import java.util.Map;

@SuppressWarnings({
        "boxing",
})
public class ReauthRespParams {
    public Integer errorCode = null;
    public String errorMessage = null;
    public Boolean authError = null;
    public byte[] clientPublic = null;
    public Boolean enterpriseUserMatch = null;
    public Boolean strictEnterpriseUserMatch = null;
    public Boolean authEnterpriseUserMatch = null;
    public byte[] securePackage = null;

    @SuppressWarnings("null")
    public ReauthRespParams(Map<String, Object> map) {
        for (Map.Entry<String, Object> invite : map.entrySet()) {
            String key = invite.getKey();
            Object value = invite.getValue();

            // The error fields come from the plain keys code and message, not from the prefixed
            // names the request uses.
            if ("code".equals(key)) {
                errorCode = ValueConverter.asInteger(value);
            } else if ("message".equals(key)) {
                errorMessage = ValueConverter.asString(value);
            } else if ("authError".equals(key)) {
                authError = ValueConverter.asBoolean(value);
            } else if ("clientPublic".equals(key)) {
                clientPublic = ValueConverter.asBytes(value);
            } else if ("enterpriseUserMatch".equals(key)) {
                enterpriseUserMatch = ValueConverter.asBoolean(value);
            } else if ("strictEnterpriseUserMatch".equals(key)) {
                strictEnterpriseUserMatch = ValueConverter.asBoolean(value);
            } else if ("authEnterpriseUserMatch".equals(key)) {
                authEnterpriseUserMatch = ValueConverter.asBoolean(value);
            } else if ("securePackage".equals(key)) {
                securePackage = ValueConverter.asBytes(value);
            }

        } // end of for

    }
}
