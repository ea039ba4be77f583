/*
 * Plain state for one transfer, filled through setters and read back by getters. The amount and
 * the fee are each kept twice, as a number and as display text, and the setters never derive one
 * from the other. Every text field starts as "", so a getter returns "" rather than null until a
 * setter stores something else.
 */
package data;

/**
 * One send-money transfer of the history list, as the server sends it (status already turned
 * into its display label).
 */
public class TransferRecord {

    private int id;
    /**
     * The amount as a number; amountStr holds its display text, and a caller must set the two
     * separately to keep them matching.
     */
    private long amount;
    private String amountStr = "";
    private String bankCode = "";
    private String bankName = "";
    /**
     * The branch code and the branch city are stored apart; the city alone is what getBranch
     * shows.
     */
    private String branchCode = "";
    private String branchCity = "";
    private String accountNumber = "";
    private String accountName = "";
    /**
     * The fee, like the amount, has a number here and display text in feeStr, with no link between
     * the two.
     */
    private long fee;
    private String feeStr = "";
    private String receipt = "";
    private String status = "";
    /**
     * Date and short time are stored as the text given, with no parsing or format check here.
     */
    private String date = "";
    private String shortTime = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public void setBranchCity(String branchCity) {
        this.branchCity = branchCity;
    }

    /** The branch as shown to the user: its city, "" when the bank needs no branch. */
    public String getBranch() {
        // Only the city is read here, so a record that has just a branch code set still shows ""
        // as its branch.
        return branchCity;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public long getFee() {
        return fee;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public String getFeeStr() {
        return feeStr;
    }

    public void setFeeStr(String feeStr) {
        this.feeStr = feeStr;
    }

    /** The receipt's URL, "" when there is none. */
    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getShortTime() {
        return shortTime;
    }

    public void setShortTime(String shortTime) {
        this.shortTime = shortTime;
    }
}
