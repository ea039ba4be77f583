package models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A receipt to print or share: date, title, a subtitle (note), label/value rows, the serial number
 * (or token) with its label, and the closing message (footer). Texts are never null.
 */
public class PrintDocument implements Serializable {
    private String date = "";
    private String title = "";
    private String subtitle = "";
    private ArrayList<String[]> body = new ArrayList<>();
    private String snLabel = "";
    private String snValue = "";
    private String footer = "";

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setHeader(String header) { setTitle(header); }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public void setNote(String note) { setSubtitle(note); }
    /** Rows of {label, value}; a value may hold "{HARGA}" for the price typed when printing. */
    public ArrayList<String[]> getBody() { return body; }
    public ArrayList<String[]> getItems() { return body; }
    public void setBody(ArrayList<String[]> body) { this.body = body; }
    public String getSnLabel() { return snLabel; }
    public String getSerialLabel() { return snLabel; }
    public void setSnLabel(String snLabel) { this.snLabel = snLabel; }
    public String getSnValue() { return snValue; }
    public String getSerialNumber() { return snValue; }
    public void setSnValue(String snValue) { this.snValue = snValue; }
    public String getFooter() { return footer; }
    public String getMessage() { return footer; }
    public void setFooter(String footer) { this.footer = footer; }
}
