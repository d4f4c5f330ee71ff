/*
 * An open installment debt: who, the monthly amount, what is left and the day of month it is due.
 */
package unnamed;

public final class InstallmentItem {
    public final String id;
    public final String person;
    public final double monthlyAmount;
    public final double remaining;
    public final int dueDay;

    public InstallmentItem(String id, String person, double monthlyAmount, double remaining, int dueDay) {
        this.id = id;
        this.person = person;
        this.monthlyAmount = monthlyAmount;
        this.remaining = remaining;
        this.dueDay = dueDay;
    }
}
