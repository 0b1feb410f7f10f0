package com.microsoft.aad.adal;

/** Stand-in for ADAL's user info: the displayable id (UPN) and the user id. */
public class UserInfo {
    private final String displayableId;
    private final String userId;

    UserInfo(String displayableId, String userId) {
        this.displayableId = displayableId;
        this.userId = userId;
    }

    public String getDisplayableId() {
        return displayableId;
    }

    public String getUserId() {
        return userId;
    }
}
