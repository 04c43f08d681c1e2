/*
 * Holds one price watch record: a URL, several text fields, an original, current, highest and
 * lowest price kept as text with their timestamps, status and alarm settings. A record is built
 * from a database Cursor row, from a Parcel, or by copying another. It goes back out as
 * ContentValues keyed by the same column names, or as a Parcel through CREATOR. Prices are parsed
 * to doubles only when compared or formatted, and unparseable text counts as zero. Display helpers
 * render prices in a currency style chosen by regexTypeIndex, and render timestamps as absolute
 * dates or as relative phrases built from plural resources.
 */
package net.lantalix.priceeye.obj;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.lib.PriceUtils;

public class PriceWatch implements Parcelable {

    /**
     * Primary key, read from the "_id" column; toContentValues does not include it.
     */
    public long    rowId;
    /**
     * URL
     */
    public String  url;
    /**
     * Signature line of a price
     */
    public String  originalSignature;
    /**
     * HTML Class of a price
     */
    public String  originalClass;
    /**
     * HTML Id of a price
     */
    public String  originalId;
    /**
     * Original price as text
     */
    public String  originalPrice;
    /**
     * Prices stay as text and are parsed with parsePrice only when compared or formatted; each one
     * has a companion timestamp in epoch milliseconds that formatDate and formatTimeAgo render.
     */
    public String  currentPrice;
    public long    currentPriceDate;
    public String  highestPrice;
    public long    highestPriceDate;
    public String  lowestPrice;
    public long    lowestPriceDate;
    public long    lastWatchDate;
    public int     lastWatchStatus;
    /**
     * Description of the watch
     */
    public String  description;
    /**
     * Last retrieved price
     */
    public String  lastPrice;
    /**
     * Regex pattern type
     */
    public String regexType;
    /**
     * Index of the regex pattern type
     */
    public int regexTypeIndex;
    /**
     * These three alarm fields are stored and carried as given; nothing in this class derives one
     * from the others.
     */
    public int alarmTimeUnitIndex;
    public int alarmFrequency;
    /**
     * Alarm interval in millis
     */
    public long alarmInMillis;
    /**
     * Read from the "ENABLED" column as true only when the value is exactly 1, and stored back as
     * 1 or 0.
     */
    public boolean enabled;
    public long creationDate;

    /**********************************************************/
    /* Parcel implementation *********************************/
    /**********************************************************/
    public static final Parcelable.Creator<PriceWatch> CREATOR = new PriceWatchCreator();

    // --------------------------------------------------------
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    // --------------------------------------------------------
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is a contract with the Parcel constructor, which reads the same
        // sequence; adding, removing or reordering a field on one side only shifts every later
        // read.
        out.writeLong(rowId);
        out.writeString(url);
        out.writeString(originalSignature);
        out.writeString(originalClass);
        out.writeString(originalId);
        out.writeString(originalPrice);
        out.writeString(currentPrice);
        out.writeLong(currentPriceDate);
        out.writeString(highestPrice);
        out.writeLong(highestPriceDate);
        out.writeString(lowestPrice);
        out.writeLong(lowestPriceDate);
        out.writeLong(lastWatchDate);
        out.writeInt(lastWatchStatus);
        out.writeString(regexType);
        out.writeInt(regexTypeIndex);
        out.writeInt(alarmTimeUnitIndex);
        out.writeInt(alarmFrequency);
        out.writeLong(alarmInMillis);
        // The boolean goes out as a single byte, 1 or 0; the reader treats any nonzero byte as
        // true.
        out.writeByte((byte)(enabled ? 1 : 0));
        out.writeLong(creationDate);
        out.writeString(description);
        out.writeString(lastPrice);
    }

    // ---------------------------------------------------------
    public PriceWatch() {
    }

    // ---------------------------------------------------------
    public PriceWatch(Cursor c) {
        int columnIndex;

        // A null or empty cursor leaves every field at its Java default (0, null, false), the same
        // as the no-argument constructor.
        if (c != null && c.getCount() > 0) {
            // Only an out-of-range position is corrected; a cursor already on a valid row is read
            // at that row, so one watch can be built per row while iterating.
            if (c.isBeforeFirst() || c.isAfterLast()) {
            	// cursor just opened, move it to the first row
            	c.moveToFirst();
            }

            // Each column is looked up by name; a column absent from the projection yields -1, and
            // the field then falls back to 0 or null instead of throwing.
            columnIndex = c.getColumnIndex( "_id" );
            this.rowId = (columnIndex != -1) ? c.getLong( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "url" );
            this.url = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "orgsig" );
            this.originalSignature = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "orgclass" );
            this.originalClass = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "orgid" );
            this.originalId = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "orgprice" );
            this.originalPrice = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "curprice" );
            this.currentPrice = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "curpricedate" );
            this.currentPriceDate = (columnIndex != -1) ? c.getLong( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "hiprice" );
            this.highestPrice = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "hipricedate" );
            this.highestPriceDate = (columnIndex != -1) ? c.getLong( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "loprice" );
            this.lowestPrice = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "lopricedate" );
            this.lowestPriceDate = (columnIndex != -1) ? c.getLong( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "lastwatchdate" );
            this.lastWatchDate = (columnIndex != -1) ? c.getLong( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "lastwatchstatus" );
            this.lastWatchStatus = (columnIndex != -1) ? c.getInt( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "regextype" );
            this.regexType = (columnIndex != -1) ? c.getString( columnIndex ) : null;
            
            columnIndex = c.getColumnIndex( "regextypeindex" );
            this.regexTypeIndex = (columnIndex != -1) ? c.getInt( columnIndex ) : 0;
            
            columnIndex = c.getColumnIndex( "alarmtimeunitindex" );
            this.alarmTimeUnitIndex = (columnIndex != -1) ? c.getInt( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "alarmfrequency" );
            this.alarmFrequency = (columnIndex != -1) ? c.getInt( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "alarminmillis" );
            this.alarmInMillis = (columnIndex != -1) ? c.getLong( columnIndex ) : 0;

            // Unlike the other fields, a missing ENABLED column defaults to 1, so the watch counts
            // as enabled; a stored value of 2 would make it disabled because only exactly 1 is
            // true.
            columnIndex = c.getColumnIndex( "ENABLED" );
            this.enabled = ((columnIndex != -1) ? 
            						c.getInt( columnIndex ) : 1) == 1;

            columnIndex = c.getColumnIndex( "creationdate" );
            this.creationDate = (columnIndex != -1) ? c.getLong( columnIndex ) : 0;

            columnIndex = c.getColumnIndex( "description" );
            this.description = (columnIndex != -1) ? c.getString( columnIndex ) : null;

            columnIndex = c.getColumnIndex( "lastprice" );
            this.lastPrice = (columnIndex != -1) ? c.getString( columnIndex ) : null;
        }
    }

    // --------------------------------------------------------
    public PriceWatch(Parcel in) {
        // Reads in exactly the order writeToParcel writes.
        this.rowId = in.readLong();
        this.url = in.readString();
        this.originalSignature = in.readString();
        this.originalClass = in.readString();
        this.originalId = in.readString();
        this.originalPrice = in.readString();
        this.currentPrice = in.readString();
        this.currentPriceDate = in.readLong();
        this.highestPrice = in.readString();
        this.highestPriceDate = in.readLong();
        this.lowestPrice = in.readString();
        this.lowestPriceDate = in.readLong();
        this.lastWatchDate = in.readLong();
        this.lastWatchStatus = in.readInt();
        this.regexType = in.readString();
        this.regexTypeIndex = in.readInt();
        this.alarmTimeUnitIndex = in.readInt();
        this.alarmFrequency = in.readInt();
        this.alarmInMillis = in.readLong();
        this.enabled = (in.readByte() != 0);
        this.creationDate = in.readLong();
        this.description = in.readString();
        this.lastPrice = in.readString();
    }

    // --------------------------------------------------------
    public void copyFrom(PriceWatch p) {
        // Copies every field, including rowId, by plain assignment, so String fields end up shared
        // with p; p must not be null.
        this.rowId = p.rowId;
        this.url = p.url;
        this.originalSignature = p.originalSignature;
        this.originalClass = p.originalClass;
        this.originalId = p.originalId;
        this.originalPrice = p.originalPrice;
        this.currentPrice = p.currentPrice;
        this.currentPriceDate = p.currentPriceDate;
        this.highestPrice = p.highestPrice;
        this.highestPriceDate = p.highestPriceDate;
        this.lowestPrice = p.lowestPrice;
        this.lowestPriceDate = p.lowestPriceDate;
        this.lastWatchDate = p.lastWatchDate;
        this.lastWatchStatus = p.lastWatchStatus;
        this.regexType = p.regexType;
        this.regexTypeIndex = p.regexTypeIndex;
        this.alarmTimeUnitIndex = p.alarmTimeUnitIndex;
        this.alarmFrequency = p.alarmFrequency;
        this.alarmInMillis = p.alarmInMillis;
        this.enabled = p.enabled;
        this.creationDate = p.creationDate;
        this.description = p.description;
        this.lastPrice = p.lastPrice;
    }

    // --------------------------------------------------------
    public static int comparePrices(String a, String b) {
        // A null on either side counts as equal rather than throwing; otherwise both strings are
        // parsed, so unparseable text compares as 0.0.
        if (a == null || b == null) {
            return 0;
        }
        return compareParsedPrices(a, b);
    }

    // --------------------------------------------------------
    public static Double parsePrice(String originalPrice) {
        // Returns 0.0 for null, empty or non-numeric text, for example "abc" prints a stack trace
        // and yields 0.0, while "12.50" yields 12.5.
        Double price = 0.00d;
        if (originalPrice != null && originalPrice.length() != 0) {
            try {
                price = Double.parseDouble(originalPrice);
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
        }

        return price;
    }

    // --------------------------------------------------------
    private String formatDate(long millis) {
        // Renders the date only, in the default locale's default date style; a value of 0 is not
        // special-cased and shows the epoch date.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return SimpleDateFormat.getDateInstance().format(cal.getTime());
    }

    // --------------------------------------------------------
    private String formatTimeAgo(long oldMillis, Context context) {
        // A zero timestamp or a missing context renders as empty text, so unset dates show
        // nothing.
        if (oldMillis == 0 || context == null) {
            return "";
        }
        Resources res = context.getResources();
        Calendar cal = Calendar.getInstance();
        long nowMillis = cal.getTimeInMillis();
        // A timestamp in the future gives a negative difference, which lands in the seconds branch
        // and shows as 1 second ago.
        long diffMillis = nowMillis - oldMillis;
        String value = "";

        if (diffMillis < DateUtils.MINUTE_IN_MILLIS) { // sec ago
            // Integer division of the long difference already truncates, so Math.round changes
            // nothing: 45 000 ms gives 45 seconds and 59 999 ms gives 59.
            int count = Math.round(diffMillis / DateUtils.SECOND_IN_MILLIS);

            if (count < 30) {
                count = 1; // anything under 30 seconds is shown as 1 second ago
            }

            value = res.getQuantityString(R.plurals.seconds_ago, count, count);
        } else if (diffMillis < DateUtils.HOUR_IN_MILLIS) {
            // Same truncation here: 150 000 ms, which is 2.5 minutes, shows as 2 minutes, and 3
            // 599 999 ms shows as 59 minutes.
            int count = Math.round(diffMillis / DateUtils.MINUTE_IN_MILLIS);
            value = res.getQuantityString(R.plurals.minutes_ago, count, count);
        } else if (diffMillis < DateUtils.DAY_IN_MILLIS) {
            int count = Math.round(diffMillis / DateUtils.HOUR_IN_MILLIS);
            value = res.getQuantityString(R.plurals.hours_ago, count, count);
        } else if (diffMillis < DateUtils.DAY_IN_MILLIS * 364) {
            int count = Math.round(diffMillis / DateUtils.DAY_IN_MILLIS);
            value = res.getQuantityString(R.plurals.days_ago, count, count);
        } else {
            // Years are counted as 364-day spans, the same bound the branch above uses; 400 days
            // gives 1 year and 728 days gives 2.
            int count = Math.round(diffMillis / (DateUtils.DAY_IN_MILLIS * 364));
            value = res.getQuantityString(R.plurals.years_ago, count, count);
        }
        return value;
    }

    // --------------------------------------------------------
    public static String formatPrice(String price, int regexTypeIndex) {
        // Locale, decimal places, currency symbol and trailing unit all come from PriceUtils keyed
        // by regexTypeIndex, so one index fixes the whole display style.
        Locale locale = PriceUtils.getLocale(regexTypeIndex);

        NumberFormat formatter;
        formatter = NumberFormat.getCurrencyInstance(locale);
        // Setting maximum and minimum to the same count pins the fraction digits: with 2 places,
        // 12.5 prints as 12.50 and 12.345 is rounded to two digits.
        formatter.setMaximumFractionDigits(PriceUtils.getDecimalPlaces(regexTypeIndex));
        formatter.setMinimumFractionDigits(PriceUtils.getDecimalPlaces(regexTypeIndex));

        
        // getDecimalFormatSymbols hands back a copy, so the changed symbols must be set back on
        // the formatter before the new currency symbol takes effect.
        DecimalFormatSymbols symbols = ((DecimalFormat) formatter).getDecimalFormatSymbols();
        symbols.setCurrencySymbol(PriceUtils.getCurrencySymbol(regexTypeIndex));
        
        ((DecimalFormat) formatter).setDecimalFormatSymbols(symbols);

        Double p = parsePrice(price);
        String amount;
        // A zero value, which is also what null or unparseable text parses to, prints as " --"
        // instead of a formatted zero, and the unit is appended only to real amounts.
        if (p.doubleValue() != 0) {
            amount = formatter.format(p);
            amount += PriceUtils.getCurrencyUnit(regexTypeIndex);
        } else {
            amount = " --";
        }

        return amount;
    }

    // --------------------------------------------------------
    private String describePriceChange(String currentPrice, String comparePrice, String comparePriceLabel,
            Context context){
        // Both prices go through parsePrice, so missing or unreadable text acts as 0.0.
        double n = parsePrice(currentPrice);
        double c = parsePrice(comparePrice);

        // context must be non-null; the direction words and the message format come from its
        // resources.
        Resources res = context.getResources();

        String formatDirection;
        String formatAmount;
        String formatPercent;
        
        // Equal prices take the else branch and are described as down by zero.
        if (n > c) {
            formatDirection = res.getString(R.string.lbl_up);
            formatAmount = formatPriceLocal(Double.valueOf(n - c).toString());
            // The percent is relative to the compared price and rounded to one decimal: n = 12 and
            // c = 10 give (2 / 10) * 1000 = 200, which becomes 20.0%.
            formatPercent=Double.valueOf(Math.round((n-c)/c * 1000.0)/10.0).toString()+"%";
        } else {
            formatDirection = res.getString(R.string.lbl_down);
            formatAmount = formatPriceLocal(Double.valueOf(c - n).toString());
            formatPercent=Double.valueOf(Math.round((c-n)/c * 1000.0)/10.0).toString()+"%";
        }
        // With c at zero the division above yields Infinity or NaN, so the percent is replaced by
        // "--"; the amount is still formatted.
        if (c == 0)
            formatPercent = "--";

        // The lbl_price_change resource receives, in order, the direction, the amount, the percent
        // and the compared price's label.
        return String.format(res.getString(R.string.lbl_price_change), 
        		formatDirection, 
        		formatAmount,
        		formatPercent,
        		comparePriceLabel);
    }

    // --------------------------------------------------------
    private static int compareParsedPrices(String n, String c) {
        // Uses exact double equality, so texts that parse to the same value, such as "10" and
        // "10.0", are equal.
        double nDouble = parsePrice(n);
        double cDouble = parsePrice(c);
        if (nDouble == cDouble) {
            return 0;
        } else if (nDouble > cDouble) {
            return 1;
        }

        return -1;

    }

    // --------------------------------------------------------
    private String formatPriceLocal(String price) {
        
    		// Uses this watch's regexTypeIndex, so every price of one watch shares the same
    		// currency style.
    		return formatPrice(price, regexTypeIndex);
    }

    // --------------------------------------------------------
    public String formatHighestPriceDate() {
        // Variants without a Context give an absolute date; variants taking a Context give a
        // relative "ago" phrase.
        return formatDate(highestPriceDate);
    }

    // --------------------------------------------------------
    public String formatHighestPriceDate(Context context) {
        return formatTimeAgo(highestPriceDate, context);
    }

    // --------------------------------------------------------
    public String formatLowestPriceDate() {
        return formatDate(lowestPriceDate);
    }

    // --------------------------------------------------------
    public String formatLowestPriceDate(Context context) {
        return formatTimeAgo(lowestPriceDate, context);
    }

    // --------------------------------------------------------
    public String formatCurrentPriceDate() {
        return formatDate(currentPriceDate);
    }

    // --------------------------------------------------------
    public String formatCurrentPriceDate(Context context) {
        return formatTimeAgo(currentPriceDate, context);
    }

    // --------------------------------------------------------
    public String formatCreationDate() {
        return formatDate(creationDate);
    }

    // --------------------------------------------------------
    public String formatCreationDate(Context context) {
        return formatTimeAgo(creationDate, context);
    }

    // --------------------------------------------------------
    public String formatLastWatchDate() {
        // Unlike the other absolute dates, this one includes the time of day, using the default
        // locale's date-time style.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastWatchDate);
        return SimpleDateFormat.getDateTimeInstance().format(cal.getTime());
    }

    // --------------------------------------------------------
    public String formatLastWatchDate(Context context) {
        return formatTimeAgo(lastWatchDate, context);
    }

    // --------------------------------------------------------
    public String formatOriginalPrice() {
        return formatPriceLocal(originalPrice);
    }

    // --------------------------------------------------------
    public String describeStartingPrice(Context context) {
        Resources res = context.getResources();
        // Compares the current price against the original; only the label differs from
        // describeHighestPrice and describeLowestPrice.
        return describePriceChange(currentPrice, originalPrice, 
        		(res.getString(R.string.lbl_starting_price_small)), context);
    }

    // --------------------------------------------------------
    public String formatHighestPrice() {
        return formatPriceLocal(highestPrice);
    }

    // --------------------------------------------------------
    public String describeHighestPrice(Context context) {
        Resources res = context.getResources();
        return describePriceChange(currentPrice, highestPrice, 
        		(res.getString(R.string.lbl_highest_price_small)), context);
    }

    // --------------------------------------------------------
    public String formatLowestPrice() {
        return formatPriceLocal(lowestPrice);
    }

    // --------------------------------------------------------
    public String describeLowestPrice(Context context) {
        Resources res = context.getResources();
        return describePriceChange(currentPrice, lowestPrice, 
        		(res.getString(R.string.lbl_lowest_price_small)), context);
    }

    // --------------------------------------------------------
    public String formatCurrentPrice() {
        return formatPriceLocal(currentPrice);
    }

    // --------------------------------------------------------
    public boolean isCurrentAtHighest() {
        // The comparison is made after parsing, so a missing current price and a missing highest
        // price both read as 0.0 and count as equal; the two checks below behave the same way.
        return compareParsedPrices(currentPrice, highestPrice) == 0;
    }

    // --------------------------------------------------------
    public boolean isCurrentAtLowest() {
        return compareParsedPrices(currentPrice, lowestPrice) == 0;
    }

    // --------------------------------------------------------
    public boolean isCurrentAtOriginal() {
        return compareParsedPrices(currentPrice, originalPrice) == 0;
    }

    // --------------------------------------------------------
    public ContentValues toContentValues() {
        // Column names match those read by the Cursor constructor; rowId, the highest and lowest
        // prices and their dates are not among the values.
        ContentValues values = new ContentValues();
        values.put("url", this.url);
        values.put("orgsig",
                this.originalSignature);
        values.put("orgclass", this.originalClass);
        values.put("orgid", this.originalId);
        values.put("orgprice", this.originalPrice);
        values.put("curprice", this.originalPrice);
        values.put("curpricedate", this.currentPriceDate);
        values.put("lastwatchdate", this.lastWatchDate);
        values.put("lastwatchstatus", this.lastWatchStatus);
        values.put("regextype", this.regexType);
        values.put("regextypeindex", this.regexTypeIndex);
        values.put("alarmtimeunitindex", this.alarmTimeUnitIndex);
        values.put("alarmfrequency", this.alarmFrequency);
        values.put("alarminmillis", this.alarmInMillis);
        // Stored as 1 or 0 to match the Cursor constructor, which treats only 1 as enabled.
        values.put("ENABLED", this.enabled == true ? 1 : 0);
        values.put("creationdate", this.creationDate);
        values.put("description", this.description);
        values.put("lastprice", this.lastPrice);
        return values;
    }
}
