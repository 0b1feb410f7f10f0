package com.microsoft.aad.adal;

/** Stand-in for ADAL's user info: a() is the displayable id (UPN), i() the user id. */
public class UserInfo {
    private final String displayableId;
    private final String userId;

    UserInfo(String displayableId, String userId) {
        this.displayableId = displayableId;
        this.userId = userId;
    }

    public String a() {
        return displayableId;
    }

    public String i() {
        return userId;
    }
}
