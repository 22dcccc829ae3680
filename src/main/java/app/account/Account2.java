/*
 * Holds one account's identity and its purchase state, and derives subscription status from the
 * access string. The access value ("month", "year" or "premium") drives the is* checks. Access
 * together with the purchase date and the type decides the renewal date from computeRenewalDate,
 * which isExpired in turn compares with the current time. save hands the object to the
 * AccountTable DAO, which inserts or updates depending on whether id is still 0.
 */
package app.account;

import app.db.DbHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Account2 {
    private long id;
    private String accountId;
    private String displayName;
    private String email;
    private String orderId;
    private String sku;
    private String type;
    private String access;
    private boolean autoRenew;
    private Date purchaseDate;
    private Date expiry;

    /**
     * Starts every string empty and both dates at the current time, so a fresh instance has no
     * access and no getter returns null.
     */
    public Account2() {
        this.id = 0;
        this.accountId = "";
        this.displayName = "";
        this.email = "";
        this.orderId = "";
        this.sku = "";
        this.type = "";
        this.access = "";
        this.autoRenew = false;
        this.purchaseDate = new Date();
        this.expiry = new Date();
    }

    /**
     * id is left at its Java default of 0, so a later save inserts a new row; setAccountId
     * overwrites the empty displayName and email set just above.
     */
    public Account2(String accountId) {
        this.displayName = "";
        this.email = "";
        this.setAccountId(accountId);
        this.orderId = "";
        this.sku = "";
        this.type = "";
        this.access = "";
        this.autoRenew = false;
        this.purchaseDate = new Date();
        this.expiry = new Date();
    }

    public void setId(long id) {
        this.id = id;
    }
    // Derives display name and email from the part before '@' of the account id.
    public void setAccountId(String accountId) {
        // accountId must be non-null or split throws; an id without '@' gives one part equal to
        // the whole id, so displayName becomes the full id.
        String[] parts = accountId.split("@");
        if (parts.length > 0 && parts[0] != null) {
            this.setDisplayName(parts[0]);
            this.setEmail(accountId);
        }
        this.accountId = accountId;
    }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setEmail(String email) { this.email = email; }
    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public void setSku(String sku) {
        this.sku = sku;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setAccess(String access) {
        this.access = access;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public long getId() {
        return id;
    }
    public String getAccountId() {
        return accountId;
    }
    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    public String getOrderId() {
        return orderId;
    }
    public String getSku() {
        return sku;
    }
    public String getType() {
        return type;
    }
    public String getAccess() {
        return access;
    }
    public boolean isAutoRenew() {
        return autoRenew;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getExpiry() {
        return expiry;
    }

    /**
     * Clears the purchase fields and resets both dates to now whenever access is non-empty; an
     * account that already has empty access is left unchanged.
     */
    public void resetIfEmpty() {
        if (!this.hasNoAccess()) {
            this.setOrderId("");
            this.setSku("");
            this.setType("");
            this.setAccess("");
            this.setAutoRenew(false);
            this.setPurchaseDate(new Date());
            this.setExpiry(new Date());
        }
    }

    public boolean isMonthly() { return this.getAccess().equals("month"); }
    public boolean isYearly() { return this.getAccess().equals("year"); }
    /**
     * access must be non-null, since each check here calls equals or isEmpty on it.
     */
    public boolean hasNoAccess() { return this.getAccess().equals("") || this.getAccess().isEmpty(); }
    public boolean isPremium() { return this.getAccess().equals("premium"); }
    public boolean isSubscribed() { return this.isPremium() || this.isMonthly() || this.isYearly(); }
    /**
     * A null renewal date counts as expired, which covers a missing purchase date and any access
     * other than month or year, such as premium.
     */
    public boolean isExpired() {
        if (this.computeRenewalDate() != null) {
            return this.computeRenewalDate().before(new Date());
        }
        return true;
    }
    /**
     * The DAO is looked up by class name and cast, and the result of the insert or update is not
     * checked, so this returns true in every case that does not throw.
     */
    public boolean save(final DbHelper db) {
        AccountTable accountTable = (AccountTable) db.getDao(AccountTable.class.getName());
        accountTable.save(this);
        return true;
    }

    /**
     * For "inapp" one period is added to the purchase date once. For any other type, the whole
     * periods elapsed so far plus one are added, giving the next boundary after now.
     */
    public Date computeRenewalDate() {
        if (this.getPurchaseDate() != null) {
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.getPurchaseDate());

            if (this.getType().equals("inapp")) {
                if (this.isYearly()) {
                    calendar.add(Calendar.YEAR, 1);
                } else if (this.isMonthly()) {
                    calendar.add(Calendar.MONTH, 1);
                } else {
                    return null;
                }
            } else {
                // Yearly, bought 15 Jun 2021, now 10 Mar 2023: yearsBetween gives 1, so 2 years
                // are added, giving 15 Jun 2023.
                if (this.isYearly()) {
                    calendar.add(Calendar.YEAR, yearsBetween(this.getPurchaseDate(), now) + 1);
                } else if (this.isMonthly()) {
                    // Monthly, bought 15 Jan 2023, now 10 Mar 2023: monthsBetween gives 2, so 3
                    // months are added, giving 15 Apr 2023.
                    calendar.add(Calendar.MONTH, monthsBetween(this.getPurchaseDate(), now) + 1);
                } else {
                    return null;
                }
            }
            return calendar.getTime();
        }
        return null;
    }

    @Override
    public String toString() {
        return "{" +
                " id:" + this.getId() +
                ", accountId:'" + this.getAccountId() + '\'' +
                ", displayName:'" + this.getDisplayName() + '\'' +
                ", email:'" + this.getEmail() + '\'' +
                ", sku:'" + this.getSku() + '\'' +
                ", orderId:'" + this.getOrderId() + '\'' +
                ", type:'" + this.getType() + '\'' +
                ", access:'" + this.getAccess() + '\'' +
                ", purchaseDate:'" + this.getPurchaseDate().toString() + '\'' +
                ", lastChecked:'" + this.getExpiry().toString() + '\'' +
                '}';
    }

    /**
     * Counts month boundaries crossed and ignores the day of month, so 31 Jan to 1 Feb gives 1;
     * the result is negative if d2 is before d1.
     */
    private static int monthsBetween(Date d1, Date d2){
        Calendar d1Cal = toCalendar(d1);
        Calendar d2Cal = toCalendar(d2);

        return (d2Cal.get(Calendar.YEAR) - d1Cal.get(Calendar.YEAR)) * 12 + d2Cal.get(Calendar.MONTH) - d1Cal.get(Calendar.MONTH);
    }
    /**
     * Full years elapsed: the raw year difference is reduced by one when d2's month and day fall
     * before d1's, so 15 Jun 2021 to 10 Mar 2023 gives 2 - 1 = 1.
     */
    private static int yearsBetween(Date d1, Date d2){
        Calendar d1Cal = toCalendar(d1);
        Calendar d2Cal = toCalendar(d2);

        int y = d2Cal.get(Calendar.YEAR) - d1Cal.get(Calendar.YEAR);
        if (d1Cal.get(Calendar.MONTH) > d2Cal.get(Calendar.MONTH) || (d1Cal.get(Calendar.MONTH) == d2Cal.get(Calendar.MONTH) && d1Cal.get(Calendar.DATE) > d2Cal.get(Calendar.DATE))) {
            y--;
        }
        return y;
    }
    public static Calendar toCalendar(Date date) {
        Calendar c = Calendar.getInstance(Locale.US);
        c.setTime(date);
        return c;
    }
}
