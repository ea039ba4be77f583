package model;

/**
 * The transaction search: product key and name, customer number (sid) and a dd-MM-yyyy date
 * range; each "" when unset.
 */
public class SearchFilter {
    private String key = "", name = "", sid = "", fromDate = "", toDate = "";

    private static String orEmpty(String value) { return value == null ? "" : value; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = orEmpty(key); }
    public String getName() { return name; }
    public void setName(String name) { this.name = orEmpty(name); }
    public String getSid() { return sid; }
    public void setSid(String sid) { this.sid = orEmpty(sid); }
    public String getFromDate() { return fromDate; }
    public void setFromDate(String fromDate) { this.fromDate = orEmpty(fromDate); }
    public String getToDate() { return toDate; }
    public void setToDate(String toDate) { this.toDate = orEmpty(toDate); }
}
