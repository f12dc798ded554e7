package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

/**
 * Gson model of the getBannedUserInfo response: {"status": ..., "bannedType": ...}. A status of
 * "allowed" means the user may chat; otherwise bannedType tells the kind of ban ("revoked24",
 * "revoked" or "revokestream").
 */
public class BannedUserInfo implements Serializable {

    private String status;
    private String bannedType;

    public String getStatus() {
        return status;
    }

    public String getBannedType() {
        return bannedType;
    }
}
