// Stand-in for the in-app billing helper's Purchase: only the product id (sku).
package lorlarex.cz.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
