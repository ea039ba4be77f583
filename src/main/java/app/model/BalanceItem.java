/*
 * Setters fill one balance-history row. The amounts and the balance are strings kept as the
 * server's display text, so BalanceHistoryAdapter shows them unchanged. The adapter tells credit
 * from debit only by whether credit is empty.
 */
package app.model;

/** One row of the balance history: amounts are the server's display text. */
public class BalanceItem {
    private int id;
    /**
     * All fields are null until set. A row whose credit is never set is shown as a debit.
     */
    private String debit, credit, finalBalance, description, date;

    public void setId(int id) { this.id = id; }
    public String getDebit() { return debit; }
    public void setDebit(String debit) { this.debit = debit; }
    public String getCredit() { return credit; }
    public void setCredit(String credit) { this.credit = credit; }
    public String getFinalBalance() { return finalBalance; }
    public void setFinalBalance(String finalBalance) { this.finalBalance = finalBalance; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
}
