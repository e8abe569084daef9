/*
 * Model of the program now on a Channel: its name, the Product it features and a banner picture.
 */
package readtv.ghs.tv.model;

public class CurrentProgram {

    private String name;
    private Product product;
    private Banner banner;

    public String getName() {
        return name;
    }

    public Product getProduct() {
        return product;
    }

    public Banner getBanner() {
        return banner;
    }
}
