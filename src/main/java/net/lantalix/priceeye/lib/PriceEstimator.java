package net.lantalix.priceeye.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

/**
 * Picks one price from the entries a page script reports, using a reference signature, a target
 * price and a selected id to choose among them.
 */
public class PriceEstimator {

    private ArrayList<PriceEntry> entries;
    private String text;
    private double price;
    public int count;
    private String className;
    private String selectedId;

    public PriceEstimator(String sig, String targetPriceText, String originalClass, String originalId, int count) {
        entries = new ArrayList<PriceEntry>();
        text = sig;

        try {
            // An unparseable target leaves price at 0, so the quarter-of-target thresholds in
            // choosePrice become 0.
            price = Double.parseDouble(targetPriceText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        this.count = count;
        className = originalClass;
        selectedId = originalId;
    }

    /**
     * scores how well the ending of the sample string (at most window characters) is found
     * in the ending of the candidate string, as a percentage
     *
     * @param sample
     * @param candidate
     * @param count
     * @param window
     */
    public static double matchScore(String sample, String candidate, int count, int window) {
        // trim the sample to the window, then the candidate to the sample's length
        if (sample.length() > window) {
            sample = sample.substring(sample.length() - window, sample.length());
        }

        int patternLength = sample.length();
        StringBuilder endingOfInput;

        if (candidate.length() > patternLength) {
            endingOfInput = new StringBuilder(candidate.substring(candidate.length() - patternLength, candidate.length()));
        } else {
            endingOfInput = new StringBuilder(candidate);
        }

        // Integer halving floors odd lengths: 20 or 21 characters both give 10^2 = 100, which is
        // the score of a full match.
        double score = Math.pow(endingOfInput.length() / 2, 2.0);
        // Pairs are taken without overlap, stepping two characters from the end; with an odd
        // length the first character is never compared.
        int i = patternLength - 1;
        String prevChar = "";
        int mistmatchPointer = 0;
        int mismatchLength = 0;
        int mismatchEnd = 0;
        double mistmatchPower = 0;

        while (i > 0) {
            // cycle through character pairs from the end
            String currentChar = sample.substring(i - 1, i + 1);

            // try to extend the current run first
            String currentString = currentChar + prevChar;
            // lastIndexOf searches the whole remaining ending, so a run may match anywhere in it,
            // not only at the same offset.
            if (endingOfInput.lastIndexOf(currentString) > -1) {
                mismatchLength += 1;
                mistmatchPointer = endingOfInput.lastIndexOf(currentString);
                mismatchEnd = mistmatchPointer + currentString.length();
            } else {
                // The run's text is prevChar, so its X mask has the replaced span's length and
                // later indexes in the buffer stay valid.
                if (mismatchLength > 0) {
                    // mask the matched run so it is not matched again
                    endingOfInput.replace(mistmatchPointer, mismatchEnd,
                            buildXMask(prevChar));
                    if (mismatchLength > 0) {
                        mistmatchPower += Math.pow(mismatchLength, 2);
                    }
                }
                mismatchLength = 0;
                // start a new run with this pair alone
                if (endingOfInput.lastIndexOf(currentChar) >= 0) {
                    mismatchLength = 1;
                    mistmatchPointer = endingOfInput.lastIndexOf(currentChar);
                    mismatchEnd = mistmatchPointer + currentChar.length();
                    currentString = currentChar;
                } else {
                    mistmatchPointer = 0;
                    mismatchEnd = 0;
                    currentString = currentChar;
                }
            }
            i -= 2;
            prevChar = currentString;
        }
        // The last open run is counted but never masked. Squaring rewards long runs: for 20 equal
        // characters, one run of 10 pairs gives 100/100*100 = 100, and two runs of 5 give 50.
        mistmatchPower += Math.pow(mismatchLength, 2);

        return mistmatchPower / score * 100;
    }

    /**
     * Returns as many 'X' characters as mask has; empty input gives an empty string.
     */
    private static String buildXMask(String mask) {
        String maskString = "";
        for (int i = 0, j = mask.length(); i < j; i++) {
            maskString += 'X';
        }

        return maskString;
    }

    /**
     * sorts the entries by price (highest first) and collects every entry whose price,
     * subtracted from a higher price, gives a lower price in the list.
     * entries of type C and D are skipped.
     * 
     * @param p
     * @return
     */
    private ArrayList<PriceEntry> findSpacingCandidates(ArrayList<PriceEntry> p) {
        ArrayList<PriceEntry> s = new ArrayList<PriceEntry>();
        // This sorts the caller's list in place, and estimatePrice later hands the same list to
        // choosePrice in this order.
        Collections.sort(p, new PriceComparator(this));

        int priceCount = p.size();
        // With fewer than three entries no pass runs and the result is empty.
        for (int i = 0; i < priceCount - 2; i++) {
            for (int at = i + 1; at < priceCount - 1; at++) {
                for (int end = at + 1; end < priceCount; end++) {
                    // p runs high to low, so the price at i is at least the price at at, which is
                    // at least the price at end. Example: 120, 100 and 20 add the 100 entry.
                    // Doubles are compared exactly, and one entry can be added once per matching
                    // pair. Only the middle entry is checked for type, so C or D entries still act
                    // as the higher or lower price.
                    if ((p.get(i).price - p.get(at).price) == p
                            .get(end).price) {
                        if (!p.get(at).priceType.equals("C")
                                && !p.get(at).priceType.equals("D")) {
                            s.add(p.get(at));
                        }
                    }
                }
            }
        }

        return s;
    }

    /**
     * Removes C and D entries from the caller's list in place before choosing; with none left the
     * result is 0.
     */
    private double choosePrice(ArrayList<PriceEntry> p) {
        double price = 0;

        Iterator<PriceEntry> ite = p.iterator();
        while (ite.hasNext()) {
            PriceEntry pi = ite.next();
            if (pi.priceType.equals("C") || pi.priceType.equals("D")) {
                ite.remove();
            }
        }

        if (p.isEmpty()) {
            price = 0;
        } else if (p.size() == 1) {
            price = p.get(0).price;
        } else if (p.size() == 2) {
            // High to low, so if both entries are A or B the higher one wins; p.get(1) is the
            // lower price.
            Collections.sort(p, new PriceComparator(this));
            Iterator<PriceEntry> i = p.iterator();
            // an entry of type A or B wins
            while (i.hasNext()) {
                PriceEntry pe = i.next();
                if (pe.priceType.equals("A") || pe.priceType.equals("B")) {
                    return pe.price;
                }
            }

            // take the lower price if it is above a quarter of the target price
            if (p.get(1).price > this.price * 0.25) {
                price = p.get(1).price;
            } else {
                // Example: target 100 with prices 80 and 20 gives 80, since 20 is not above 25.
                price = p.get(0).price;
            }
        } else {
            Collections.sort(p, new PriceDistanceComparator(this));
            Iterator<PriceEntry> i = p.iterator();

            // an entry of type A or B wins
            while (i.hasNext()) {
                PriceEntry pe = i.next();
                if (pe.priceType.equals("A") || pe.priceType.equals("B")) {
                    return pe.price;
                }
            }

            // Takes the second price unless it is at or below a quarter of the target. Example:
            // target 100 and prices 90, 60, 10 give 60; prices 90, 20, 10 give 90.
            if (p.get(1).price > p.get(0).price || p.get(1).price <= this.price * 0.25) {
                price = p.get(0).price;
            } else {
                price = p.get(1).price;
            }
        }

        return price;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void addEntry(String sig, String priceVal, String className, String id, String entryType) {
        double value = 0;
        try {
            value = Double.parseDouble(priceVal);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        entries.add(new PriceEntry(this, sig, value, className, id, entryType));
    }

    public double estimatePrice() {
        PriceEntry oldOne = null;

        ArrayList<PriceEntry> validEntries = new ArrayList<PriceEntry>();
        ArrayList<PriceEntry> wideGaps = new ArrayList<PriceEntry>();
        ArrayList<PriceEntry> suffEntries = new ArrayList<PriceEntry>();

        if (entries.size() == 0) {
            return 0;
        }

        // first look for the entry with the selected id
        PriceEntry le = null;
        for (Iterator<PriceEntry> i = this.entries.iterator(); i.hasNext(); ) {
            PriceEntry e = i.next();
            // An id match skips signature scoring and its 20 percent floor.
            if (e.id.length() > 0 && e.id.equals(selectedId)) {
                le = e;
                break;
            }
        }

        if (le == null) {
            // otherwise take the best matching signature, widening the compared window
            double oldScore = 0;
            int rowSize = 16;
            // Windows are 20, 24 and so on up to 84 characters. The loop stops before a pass once
            // the window is at least count, or once a best score reaches 20. With count 16 or less
            // no pass runs and the method returns 0.
            while (rowSize < count && oldScore < 20 && rowSize <= 80) {
                le = null;
                rowSize += 4;
                double score = 0;
                for (Iterator<PriceEntry> i = this.entries.iterator(); i.hasNext(); ) {

                    PriceEntry e = i.next();
                    double currentScore = matchScore(this.text, e.signature, count, rowSize);
                    // The >= lets a later entry win a tie, and sets le even when every score is 0.
                    if (currentScore >= score) {
                        score = currentScore;
                        le = e;
                    }
                }
                oldScore = score;
            }
            if (oldScore < 20) {
                return 0;
            }
        }

        // largest position gap allowed inside one group
        int maxPositionGap = (int) Math.round(Math.pow(count / 2, 0.55));
        // Integer halving, then power 0.55: count 400 gives round(200^0.55) = 18. Larger results
        // are capped at 50.
        if (maxPositionGap > 50) {
            maxPositionGap = 50;
        }

        // distance of every entry from the chosen one
        for (Iterator<PriceEntry> i = this.entries.iterator(); i.hasNext(); ) {
            PriceEntry pi = i.next();
            // The chosen entry gets distance 0.
            pi.distance = Math.abs(le.position - pi.position);
        }

        // Ties in price put the entry nearest the chosen one first, so the dedupe below keeps the
        // nearest entry of each price.
        Collections.sort(entries, new PriceDistanceComparator(this));
        Stack<PriceEntry> es = new Stack<PriceEntry>();

        for (Iterator<PriceEntry> i = this.entries.iterator(); i.hasNext(); ) {
            PriceEntry e = i.next();
            if (es.empty()) {
                es.push(e);
            } else {
                // skip entries with the same price as the previous one
                if (e.price != es.peek().price) {
                    es.push(e);
                }
            }
        }

        // Entries are replaced in place, so any later call sees the deduplicated list.
        this.entries.clear();
        this.entries.addAll(es);
        Collections.sort(entries, new PositionComparator(this));

        int entryCount = entries.size();
        int currentPositionGap;
        int currentGroupIndex = 0;

        PriceEntry e;

        // assign group numbers, walking the entries by position on the page
        for (int i = 0; i < entryCount - 1; i++) {
            // The first entry keeps whatever group and gap it already had.
            oldOne = entries.get(i);

            // calculate gap size
            e = entries.get(i + 1);

            currentPositionGap = e.position - oldOne.position;
            e.gap = currentPositionGap;

            // A gap above maxPositionGap, or a distance above twice it, opens a new group. With
            // 18, a gap of 19 or a distance of 37 starts one.
            if (currentPositionGap > maxPositionGap || e.distance > maxPositionGap * 2.0) {
                currentGroupIndex++;
                e.group = currentGroupIndex;
                // The gap is zeroed at a group start so the jump does not count toward the group's
                // mean.
                e.gap = 0;
            } else {
                e.group = oldOne.group;
            }
        }

        // now only pick entries in the same group as the chosen one
        for (Iterator<PriceEntry> i = this.entries.iterator(); i.hasNext(); ) {
            PriceEntry pi = i.next();
            if (pi.group == le.group) {
                validEntries.add(pi);
            }
        }

        int groupEntryCount = validEntries
                .size();
        // Fewer than three entries leave too few gaps to average.
        if (groupEntryCount < 3) {
            return choosePrice(validEntries);
        }

        double sigGapSum = 0;
        double mean = 0;
        if (groupEntryCount >= 3) {
            // mean gap between the entries of the group
            for (int j = 1; j < groupEntryCount; j++) {
                PriceEntry cheapest = validEntries.get(j);
                sigGapSum += cheapest.gap;
            }
            // Mean over n-1 gaps. Gaps 1, 1, 1, 1, 20 give a mean of 4.8, and the entry with gap
            // 20 is set aside because 20 exceeds 14.4.
            mean = sigGapSum / (groupEntryCount - 1);

            // move entries with a gap of more than three times the mean aside
            for (Iterator<PriceEntry> i = validEntries.iterator(); i.hasNext(); ) {
                PriceEntry entry = i.next();
                if (entry.gap > mean * 3) {
                    wideGaps.add(entry);
                    i.remove();
                }
            }
        } else {
            return 0;
        }

        // This call sorts validEntries by price, and choosePrice below receives them in that
        // order.
        suffEntries = findSpacingCandidates(validEntries);
        if (suffEntries.size() > 0) {
            // take the highest of the candidates
            Collections.sort(suffEntries, new PriceComparator(this));
            return suffEntries.get(0).price;
        } else if (wideGaps.size() > 0) {
            // retry with the set-aside entries included
            wideGaps.addAll(validEntries);
            // The retry covers every group entry, but the final fallback still uses only
            // validEntries.
            suffEntries = findSpacingCandidates(wideGaps);
            if (suffEntries.size() > 0) {
                // take the highest of the candidates
                Collections.sort(suffEntries, new PriceComparator(this));
                return suffEntries.get(0).price;
            }
        }

        // when no candidate is found, choose from the group entries
        return choosePrice(validEntries);
    }
}
