package com.cytalin.face.livenessdetectorsdk.datatype;

/**
 * The user of the face service clients: holds the AccessInfo their requests are signed with.
 */
public class UserInfo {

    private final AccessInfo accessInfo;

    /**
     * Stored as given; a null AccessInfo is not rejected here.
     */
    public UserInfo(AccessInfo accessInfo) {
        this.accessInfo = accessInfo;
    }

    public AccessInfo getAccessInfo() {
        return accessInfo;
    }
}
