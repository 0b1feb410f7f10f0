/*
 * Reads a reauthentication request parameter map into typed public fields, converting each
 * recognised key with ValueConverter. The request keys match those ReauthRequestToSend puts into
 * its map, so a request built there can be read back here. Keys that match nothing are skipped,
 * and a key that is absent leaves its field null; the boxed types keep absent apart from zero or
 * false.
 */
package com.solmetro.gt.ndkproxy.icc.reauth;

import app.activation.ValueConverter;

import java.util.Map;

@SuppressWarnings({
        "boxing",
})
public class ReauthReqParams {
    public String token;
    public String title;
    public String message;
    public Long startTime;
    public Long endTime;
    public Integer gracePeriod;
    public Boolean enforced;
    public Boolean requirePassword;

    // ReauthRequestToSend does not put these three keys, so for a map built only there they stay
    // null.
    public Integer enterpriseUserNumber;
    public Integer migratedFrom;
    public byte[] serverPublic;

    @SuppressWarnings("null")
    public ReauthReqParams(Map<String, Object> map) {
        // A null map throws NullPointerException here; a Map holds each key once, so each field is
        // set at most once.
        for (Map.Entry<String, Object> invite : map.entrySet()) {
            String key = invite.getKey();
            Object value = invite.getValue();

            if ("serverPublic".equals(key)) {
                serverPublic = ValueConverter.asBytes(value);
            } else if ("enterpriseUserNumber".equals(key)) {
                enterpriseUserNumber = ValueConverter.asInteger(value);
            } else if ("migratedFrom".equals(key)) {
                migratedFrom = ValueConverter.asInteger(value);
            } else if ("reAuthToken".equals(key)) {
                token = ValueConverter.asString(value);
            } else if ("reAuthTitle".equals(key)) {
                title = ValueConverter.asString(value);
            } else if ("reAuthMessage".equals(key)) {
                message = ValueConverter.asString(value);
            } else if ("reAuthEndTime".equals(key)) {
                endTime = ValueConverter.asLong(value);
            } else if ("reAuthStartTime".equals(key)) {
                startTime = ValueConverter.asLong(value);
            } else if ("reAuthGracePeriod".equals(key)) {
                gracePeriod = ValueConverter.asInteger(value);
            } else if ("reAuthEnforced".equals(key)) {
                enforced = ValueConverter.asBoolean(value);
            } else if ("reAuthRequirePassword".equals(key)) {
                requirePassword = ValueConverter.asBoolean(value);
            }

        } // end of for

    }
}
