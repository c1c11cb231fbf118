/*
 * Parses a cardinality expression such as 1, 0..1 or 1..* into a minimum and maximum count. The
 * constructor validates it once, and the object does not change afterwards.
 */
package app.util;

import java.util.StringTokenizer;

public 
class Cardinality
{
    private int minCount;
    private int maxCount;

    private String expression;

    public Cardinality(String cardinalityExpression)
    {
        this(cardinalityExpression, true);
    }
    
    /**
     * A null expression means exactly one when allowNonNull is true, and zero or one otherwise.
     */
    public Cardinality(String cardinalityExpression, boolean allowNonNull)
    {
        if(cardinalityExpression == null){
            if(allowNonNull){
                expression = "1";
                minCount = 1;
                maxCount = 1;
            }else{
                expression = "0..1";
                minCount = 0;
                maxCount = 1;
            }
        }else{
            this.expression = cardinalityExpression;
    
            String minToken = null;
            String maxToken = null;
            // Splitting on dots skips empty tokens, so 0..1 gives the tokens 0 and 1, and a single
            // token such as 3 serves as both bounds. An empty string yields no tokens and becomes
            // 1..1 through the parseBound defaults.
            StringTokenizer stok = new StringTokenizer(cardinalityExpression, ".");
            if(stok.countTokens() > 2){
                throw new IllegalArgumentException("Invalid cardinality:  " + cardinalityExpression);
            }
            if(stok.hasMoreTokens()){ 
                minToken = stok.nextToken(); 
            }
            if(stok.hasMoreTokens()){ 
                maxToken = stok.nextToken();
            }else{
                maxToken = minToken;
            }
            
            minCount = parseBound(minToken, 1, 0);
            // The maximum defaults to the minimum, and * means unbounded: 1..* gives 1 and
            // Integer.MAX_VALUE, while a lone * gives 0 and Integer.MAX_VALUE.
            maxCount = parseBound(maxToken, minCount, Integer.MAX_VALUE);

            // Rejects reversed ranges such as 3..1. Tokens other than * that are not numbers fail
            // earlier with NumberFormatException from parseInt.
            if(maxCount < minCount){
                throw new IllegalArgumentException("Invalid cardinality:  " + cardinalityExpression);
            }
        }
    }
    
    /**
     * Returns true if the cardinality expression is "1".
     *
     * @return boolean
     */
    public boolean isExactlyOne()
    {
        return minCount == maxCount && minCount == 1;
    }

    /**
     * If true, the cardinality is a fixed count of more than
     * one element.
     *
     * @return boolean
     */
    public boolean isFixedMultiple()
    {
        return   minCount != 1
                 &&  minCount > 1
                 &&  minCount == maxCount;
    }

    public int getMinCount()
    {
        return minCount;
    }
    public int getMaxCount()
    {
        return maxCount;
    }

    @Override
    public String toString()
    {
        return "cardinality=" + expression;
    }

    private int parseBound(String token, int defaultValue, int defaultWhenQuestion)
    {
        int result = defaultValue;

        if(token != null){
            result = defaultWhenQuestion;
            if(!"*".equals(token)){
                result = Integer.parseInt(token);
            }
        }
        return result;
    }


}
