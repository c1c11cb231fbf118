package app.util;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Creates the system line break iterator or a simple whitespace-based one.
 */
public class BreakIteratorFactory {
    
    public BreakIteratorFactory() {
    }
    
    /**
     * When system is false, the locale is ignored.
     */
    public BreakIterator createBreakIterator(boolean system, Locale locale) {
        java.text.BreakIterator bi;
        if (system) {
            bi = java.text.BreakIterator
                    .getLineInstance(locale);
        } else {
            bi = new WhitespaceBreakIterator();
        }
        return bi;
    }
    
    /**
     * Only setText(String), first and next carry state here.
     */
    private class WhitespaceBreakIterator extends java.text.BreakIterator {
        /**
         * Same value as BreakIterator.DONE, so callers comparing with either constant see the end.
         */
        public final int DONE = -1;
        StringTokenizer tokenizer;
        private int offset = 0;
        
        /**
         * Does not rewind; it advances exactly like next.
         */
        public int first() {
            return next();
        }
        
        /**
         * Spaces and hyphens come back as tokens of their own, so offset counts every character.
         * For "ab cd", successive calls give 2, then 3, then DONE; the last token never yields a
         * boundary.
         */
        public int next() {
            if (tokenizer.hasMoreTokens()) {
                String nextToken = tokenizer.nextToken();
                offset += nextToken.length();
                if (tokenizer.hasMoreTokens()) {
                    return offset;
                }
            }
            return DONE;
        }
        
        /**
         * Must run before next, since the tokenizer is null until then. The CharacterIterator
         * overload below leaves it untouched.
         */
        public void setText(String target) {
            tokenizer = new StringTokenizer(target, " -", true);
        }
        
        /* (non-Javadoc)
         * @see java.text.BreakIterator#setText(java.text.CharacterIterator)
         */
        public void setText(CharacterIterator newText) {
        }
        
        /* (non-Javadoc)
         * @see java.text.BreakIterator#last()
         */
        public int last() {
            return 0;
        }
        
        /* (non-Javadoc)
         * @see java.text.BreakIterator#next(int)
         */
        public int next(int n) {
            return 0;
        }
        
        /* (non-Javadoc)
         * @see java.text.BreakIterator#previous()
         */
        public int previous() {
            return 0;
        }
        
        /* (non-Javadoc)
         * @see java.text.BreakIterator#following(int)
         */
        public int following(int pos) {
            return 0;
        }
        
        /* (non-Javadoc)
         * @see java.text.BreakIterator#current()
         */
        public int current() {
            return 0;
        }
        
        /* (non-Javadoc)
         * @see java.text.BreakIterator#getText()
         */
        public CharacterIterator getText() {
            return null;
        }      
    }
}
