package com.garrobex.intune.bridge.utils;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * File Data
 *
 * @property application Application from where file request was received
 * @property service Service to which file belongs
 * @property version service version
 * @property method invoked method
 * @property requestId Unique file request identifier
 * @property params Method parameters
 * @property attachments Array of file names attached to the method invocation
 * @property receivedTimestamp Time when file was received
 */
public final class FileData {
    private final String application;
    private final String service;
    private final String version;
    private final String method;
    private final String requestId;
    private final Object params;
    private final String[] attachments;
    private final long receivedTimestamp;

    public FileData(String application, String service, String version, String method, Object params, String[] attachments, String requestId, long receivedTimestamp) {
        // The five string fields go to Intrinsics.checkParameterIsNotNull with their names. params
        // and attachments are not passed and may be null.
        Intrinsics.checkParameterIsNotNull(application, "application");
        Intrinsics.checkParameterIsNotNull(service, "service");
        Intrinsics.checkParameterIsNotNull(version, "version");
        Intrinsics.checkParameterIsNotNull(method, "method");
        Intrinsics.checkParameterIsNotNull(requestId, "requestId");
        this.application = application;
        this.service = service;
        this.version = version;
        this.method = method;
        this.params = params;
        this.attachments = attachments;
        this.requestId = requestId;
        this.receivedTimestamp = receivedTimestamp;
    }

    public final String getApplication() {
        return this.application;
    }


    public final long getReceivedTimestamp() {
        return this.receivedTimestamp;
    }

    public final Object getParams() {
        return this.params;
    }

    /**
     * @return Service string
     */
    public final String getService() {
        return this.service;
    }


    /**
     * Compares all eight fields. A new field must be added here, in hashCode and in toString.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FileData) {
                FileData that = (FileData) other;
                if (Intrinsics.areEqual(this.application, that.application) && Intrinsics.areEqual(this.service, that.service) && Intrinsics.areEqual(this.version, that.version) && Intrinsics.areEqual(this.method, that.method) && Intrinsics.areEqual(this.params, that.params) && Intrinsics.areEqual(this.attachments, that.attachments) && Intrinsics.areEqual(this.requestId, that.requestId) && this.receivedTimestamp == that.receivedTimestamp) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Uses the multiply-by-31 scheme over the fields in declaration order, and a null field
        // contributes 0. Keep the field set in step with equals.
        int result = (this.application != null ? this.application.hashCode() : 0) * 31;
        result = (result + (this.service != null ? this.service.hashCode() : 0)) * 31;
        result = (result + (this.version != null ? this.version.hashCode() : 0)) * 31;
        result = (result + (this.method != null ? this.method.hashCode() : 0)) * 31;
        result = (result + (this.params != null ? this.params.hashCode() : 0)) * 31;
        // attachments is hashed by content, so two arrays with equal elements give the same value.
        result = (result + (this.attachments != null ? Arrays.hashCode(this.attachments) : 0)) * 31;
        result = (result + (this.requestId != null ? this.requestId.hashCode() : 0)) * 31;
        // Folds the 64-bit timestamp into an int by XOR-ing its high and low halves, as
        // Long.hashCode does.
        return result + (int) (this.receivedTimestamp ^ this.receivedTimestamp >>> 32);
    }

    @Override
    public String toString() {
        // receivedTimestamp appears here under the label fileReceivedTimeStamp.
        return "FileData(application=" + this.application + ", service=" + this.service + ", version=" + this.version + ", method=" + this.method + ", params=" + this.params + ", attachments=" + Arrays.toString(this.attachments) + ", requestId=" + this.requestId + ", fileReceivedTimeStamp=" + this.receivedTimestamp + ")";
    }


}
