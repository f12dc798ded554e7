package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

/**
 * Gson model of a PubNub chat message, read for its control fields: a "historyControl" message
 * names a user whose messages up to a date are removed and may carry a ban change for that user.
 * <pre>{"type":"historyControl","id":…,"data":{"username":…,"historyControlId":…,
 * "historyRemove":"true","date":…,"banMessage":"revoked|revoked24|revokestream|granted"}}</pre>
 */
public class BannedUserFromMessage implements Serializable {

    private String type;
    private String id;
    private Data data;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Data getData() {
        return data;
    }

    /**
     * The "data" object of the message. Fields missing from a message stay null (date 0).
     */
    public static class Data implements Serializable {
        private String username;
        private String historyControlId;
        private String historyRemove;
        private double date;
        private String banMessage;

        public String getUsername() {
            return username;
        }

        /**
         * The nickname the control applies to.
         */
        public String getHistoryControlId() {
            return historyControlId;
        }

        /**
         * "true" when the user's messages are to be removed; parsed with Boolean.parseBoolean.
         */
        public String getHistoryRemove() {
            return historyRemove;
        }

        /**
         * Epoch milliseconds; messages of the user up to this date are removed.
         */
        public double getDate() {
            return date;
        }

        public String getBanMessage() {
            return banMessage;
        }
    }
}
