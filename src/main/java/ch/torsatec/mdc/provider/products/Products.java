/*
 * Authority and collection URI for products, which the product sync replaces as a whole.
 */
package ch.torsatec.mdc.provider.products;

import android.net.Uri;

public final class Products {
    public static final String AUTHORITY = "ch.torsatec.content.product";

    public static class Product {
        /** A product is addressed by its serverId: .../product/<serverId>. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/product");
    }
}
