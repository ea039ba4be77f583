package models;

/** The date range (dd-MM-yyyy, "" when unset) shared by the balance screen and its tabs. */
public class BalanceFilter {
    private String fromDate = "", toDate = "";

    public String getFromDate() { return fromDate; }
    public void setFromDate(String fromDate) { this.fromDate = fromDate == null ? "" : fromDate; }
    public String getToDate() { return toDate; }
    public void setToDate(String toDate) { this.toDate = toDate == null ? "" : toDate; }
    public String getDateFrom() { return getFromDate(); }
    public String getDateTo() { return getToDate(); }
}
