/*
 * Parses a page range spec of comma-separated numbers, low-high ranges and the words odd or even
 * into a sorted list of single pages and merged ranges, and answers membership tests. The
 * constructor strips whitespace and lets PageRangeIterator feed the spec one page at a time into
 * parseRanges. It then formats the canonical spec, which must come after parsing because the
 * iterator sets includeOdd and includeEven when it meets those words. iterator and toString both
 * work from the canonical spec.
 */
package app.util;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class PageRanges {

    /**
     * Input with all whitespace removed; this is the string that gets parsed.
     */
    final String compactSpec;

    /**
     * Normalised form built by format; for example "5, 3,4,even" becomes "even,3-5".
     */
    final String canonicalSpec;

    final List<Integer> ranges; // elements will be Integer or Integer[]

    /**
     * Set during parsing by the inner iterator. contains treats them as matching every even or
     * every odd page.
     */
    boolean includeEven = false;

    boolean includeOdd = false;

    public PageRanges(String spec) {

        compactSpec = spec.replaceAll("\\s", "");

        ranges = parseRanges(new PageRangeIterator(compactSpec));

        canonicalSpec = format();
    }

    /**
     A quick test to see if the string *may* be a range spec. This
     code is intended only as a screen to limit the number of strings
     parsed by PageRanges. It is not foolproof (e.g., "11" returns
     false, although it is a valid range spec that simply contains one
     value).
     */
    public static boolean isRangeSpec(String spec) {
        // Only "-1" and "-2" are excluded by exact match; any other string holding "-", such as
        // "-3", passes.
        if ((spec == null) || spec.equals("-1") || spec.equals("-2")) {
            return false;
        }
        if ((spec.indexOf(",") >= 0) || (spec.indexOf("-") >= 0) ||
                spec.equals("odd") || spec.equals("even")) {
            return true;
        }
        return false;
    }

    /**
     Collects the values delivered by the iterator into a sorted list of
     single values (Integer) and merged ranges (Integer[] of first and last).
     */
    private List<Integer> parseRanges(PageRangeIterator p) {
        // Invariant: entries stay in ascending order and never touch or overlap. Each new page
        // joins a neighbour, is inserted before the first larger entry, or is appended.
        Vector r = new Vector();

        // The first non-null value seeds the list. The iterator returns null only for a trailing
        // odd or even with no page after it.
        if (p.hasNext()) {
            Integer i = p.next();
            if (i != null) r.add(i);
            while (p.hasNext()) {
                i = p.next();
                if (i != null) {
                    int n = i.intValue();
                    int index = -1;
                    Iterator<Object> iter = r.iterator();
                    while (iter.hasNext()) {
                        index++;

                        Object obj = iter.next();
                        int first, last;
                        if (obj instanceof Integer[]) {
                            first = ((Integer[])obj)[0].intValue();
                            last = ((Integer[])obj)[1].intValue();
                        }
                        else {
                            first = ((Integer)obj).intValue();
                            last = first;
                        }
                        // A smaller page joins the entry it touches, so 4 before 5..7 gives 4..7;
                        // otherwise it is inserted in front of that entry.
                        if (n < first) {
                            if (n + 1 == first) {
                                r.set(index, new Integer[] { new Integer(n), new Integer(last) });
                            }
                            else {
                                r.add(index, new Integer(n));
                            }
                            break;
                        }
                        else if ((n == first) || (n == last) || ((first < n) && (n < last))) {
                            break;
                        }
                        else if (n > last) {
                            // Worked example for "5,3,4": 3 is inserted before 5 because 3+1 != 5.
                            // Then 4 follows 3 by one and precedes 5 by one, so the two entries
                            // merge into [3,5].
                            if (n == last + 1) {
                                if (r.size() > index + 1) {
                                    obj = r.get(index + 1);
                                    int nextFirst, nextLast;
                                    if (obj instanceof Integer[]) {
                                        nextFirst = ((Integer[])obj)[0].intValue();
                                        nextLast = ((Integer[])obj)[1].intValue();
                                    }
                                    else {
                                        nextFirst = ((Integer)obj).intValue();
                                        nextLast = nextFirst;
                                    }
                                    if (n + 1 == nextFirst) {
                                        r.set(index, new Integer[] { new Integer(first), new Integer(nextLast) });
                                        r.remove(index + 1);
                                    }
                                    else {
                                        r.set(index, new Integer[] { new Integer(first), new Integer(n) });
                                    }
                                }
                                else {
                                    r.set(index, new Integer[] { new Integer(first), new Integer(n) });
                                }
                                break;
                            }
                            else if (! iter.hasNext()) {
                                r.add(new Integer(n));
                                break;
                            }
                        }
                    }
                }
            }
        }

        return r;
    }

    private String format() {
        String r = "";
        if (includeEven) {
            r += "even,";
        }
        if (includeOdd) {
            r += "odd,";
        }
        for (Object o : ranges) {
            if (o instanceof Integer[]) {
                r += ((Integer[])o)[0] + "-" + ((Integer[])o)[1] + ",";
            }
            else {
                r += o + ",";
            }
        }
        // Drops the trailing comma; an empty spec stays empty.
        if (! r.equals("")) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }

    public boolean contains(int n) {
        // Parity flags are checked before the explicit entries, so "odd" alone matches every odd
        // page, including negatives whose remainder is -1.
        if ((includeEven) && (n % 2 == 0)) {
            return true;
        }
        if ((includeOdd) && (n % 2 != 0)) {
            return true;
        }

        for (Object o : ranges) {
            int first, last;
            if (o instanceof Integer[]) {
                first = ((Integer[])o)[0].intValue();
                last = ((Integer[])o)[1].intValue();
            }
            else {
                first = ((Integer)o).intValue();
                last = first;
            }
            if ((n == first) || (n == last) || ((first < n) && (n < last))) {
                return true;
            }
        }

        return false;
    }

    public PageRangeIterator iterator() {
        return new PageRangeIterator(canonicalSpec);
    }

    @Override
    public String toString() {
        return canonicalSpec;
    }

    public class PageRangeIterator implements Iterator<Integer> {

        /**
         * True between tokens; false while a multi-page range is still being stepped through.
         */
        boolean first = true;

        int low,high;

        int current;

        StringTokenizer tokens;

        public PageRangeIterator(String spec) {
            tokens = new StringTokenizer(spec, ",");
        }

        @Override
        public boolean hasNext() {
            return (tokens.hasMoreTokens() || (! isFirst()));
        }

        private boolean isFirst() {
            return first;
        }

        @Override
        public Integer next() {
            if (isFirst()) {
                // Splitting on "-" gives two tokens for a range and one for a single page or word.
                StringTokenizer st = new StringTokenizer(tokens.nextToken(), "-");
                if (st.countTokens() == 2) {
                    low = Integer.parseInt(st.nextToken());
                    high = Integer.parseInt(st.nextToken());
                    // Reversed ranges are accepted, so "6-3" yields 3, 4, 5, 6.
                    if (low > high) {
                        int tmp = low;
                        low = high;
                        high = tmp;
                    }
                    // a range of a single value is finished right away
                    first = (low == high);
                    current = low;
                    return new Integer(current);
                }
                else {
                    // Words are matched case-insensitively. They produce no page themselves, so
                    // the call moves on to the next value, or returns null when none is left.
                    String s = st.nextToken().toLowerCase();
                    if (s.equals("odd")) {
                        includeOdd = true;
                        return (hasNext() ? next() : null);
                    }
                    else if (s.equals("even")) {
                        includeEven = true;
                        return (hasNext() ? next() : null);
                    }
                    else {
                        // A non-numeric token makes parseInt throw NumberFormatException, which
                        // propagates out of the PageRanges constructor.
                        current = Integer.parseInt(s);
                        return current;
                    }
                }
            }
            else {
                // Steps through the range, and reaching high ends it; for example "3-5" gives 3,
                // then 4, then 5.
                current++;
                if (current >= high) {
                    first = true;
                }
                return current;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
