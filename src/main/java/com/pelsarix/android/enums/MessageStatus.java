/*
 * Integer codes for a message's send, delivery, read and media-transfer states, with a parser that
 * maps status strings onto two of them.
 */
package com.pelsarix.android.enums;

public class MessageStatus {
    public static final int RECEIVED = 0;
    public static final int SENDING = 1;
    public static final int SENT = 2;
    public static final int DELIVERED = 3;
    public static final int READ = 4;
    public static final int UPLOADING = 5;
    public static final int NOT_UPLOADED = 6;
    public static final int NOT_SENT = 7;
    public static final int DOWNLOADING = 8;
    public static final int DOWNLOADED = 9;
    public static final int NOT_DOWNLOADED = 10;

    /**
     * Only "delivered" (3) and "read" (4) are recognized; anything else, such as "sent", yields
     * RECEIVED (0). A null type throws NullPointerException from the string switch.
     */
    public static int parseStatus(String type) {
        switch (type) {
            case "delivered":
                return DELIVERED;
            case "read":
                return READ;
        }
        return RECEIVED;
    }
}
