/*
 * One label and value row of the receipt.
 */
package unnamed;

public final class ReceiptRow {
    public final String label;
    public final String value;

    public ReceiptRow(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
