/*
 * Content URIs of the config authority, each matching a PATHS row in DataProvider.
 */
package ch.torsatec.mdc.provider.config;

import android.net.Uri;

public final class Configuration {
    public static final String AUTHORITY = "ch.torsatec.content.config";

    public static class ContractType {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contracttype");
    }

    public static class Order {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order");
    }

    public static class OrderPosition {
        /**
         * Takes an order row URI such as .../order/4 and gives .../order/4/position, whose
         * inserted rows get orderId 4.
         */
        public static Uri contentUri(Uri orderUri) {
            return Uri.withAppendedPath(orderUri, "position");
        }
    }

    public static class Person {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/person");
    }
}
