/*
 * Content URIs and state enums of the contract authority. DataProvider and SyncAdapter store and
 * compare the enum ordinals.
 */
package ch.torsatec.mdc.provider.contracts;

import android.net.Uri;

public final class Contracts {
    public static final String AUTHORITY = "ch.torsatec.content.contract";

    public static class Contract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contract");

        /**
         * contractState holds these ordinals: OPEN 0, READY 1, CLOSED 2. Reordering the constants
         * would change the meaning of stored rows.
         */
        public enum ContractState {
            OPEN, READY, CLOSED
        }
    }

    public static class Position {
        /**
         * positionState holds OPEN 0 and CLOSED 1.
         */
        public enum PositionState {
            OPEN, CLOSED
        }

        /**
         * Takes a contract row URI, e.g. .../contract/7, and gives .../contract/7/position.
         */
        public static Uri contentUri(Uri contractUri) {
            return Uri.withAppendedPath(contractUri, "position");
        }
    }

    /** Named values of a position: .../position/#/config/<name>. */
    public static class ConfigPosition {
        public static Uri contentUri(Uri positionUri) {
            return Uri.withAppendedPath(positionUri, "config");
        }
    }
}
