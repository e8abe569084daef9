package readtv.ghs.tv.model;

/**
 * One fund ledger row: balance is the signed change, fund the balance afterwards.
 */
public class FundChangeLog {

    private String description;
    private int balance;
    private int fund;
    private String changed_at;

    public String getDescription() {
        return description;
    }

    public int getBalance() {
        return balance;
    }

    public int getFund() {
        return fund;
    }

    public String getChanged_at() {
        return changed_at;
    }
}
