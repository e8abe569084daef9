/*
 * Model of one mobile-data campaign whose field names follow the JSON keys; price and megabyte are
 * the only fields with setters, so they are the only values callers can change after parsing.
 */
package readtv.ghs.tv.model;

/**
 * A mobile-data campaign (the mobile_data_rule object; MobileDataRuleBean is its id-only form).
 */
public class CampaignEntry {

    private int id;
    private String description;
    private int price;
    private int megabyte;
    private int nb_left;
    /**
     * Start and end are kept as the raw strings from the answer, unparsed.
     */
    private String starts_at;
    private String ends_at;

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getMegabyte() {
        return megabyte;
    }

    public void setMegabyte(int megabyte) {
        this.megabyte = megabyte;
    }

    public int getNb_left() {
        return nb_left;
    }

    public String getStarts_at() {
        return starts_at;
    }

    public String getEnds_at() {
        return ends_at;
    }
}
