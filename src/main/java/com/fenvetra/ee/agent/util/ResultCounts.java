/*
 * Holds two public counters that callers update directly and formats them as one line of text.
 */
package com.fenvetra.ee.agent.util;

public final class ResultCounts
{
    public int hitCount;
    public int missCount;
    private static final String[] encodedStrings;

    @Override
    public String toString()
    {
        // Joins table entry 1, the hit count, entry 0 and the miss count, so the labels come from
        // the static table.
        return ResultCounts.encodedStrings[1] + this.hitCount + ResultCounts.encodedStrings[0] + this.missCount + "";
    }
    /**
     * Fills the two labels by XORing each character with one of five keys picked by its index
     * modulo 5.
     */
    static
    {
        String[] arrstring = new String[2];
        char[] arrc = "".toCharArray();
        int n = arrc.length;
        char[] arrc2 = arrc;
        int n2 = 0;
        while ((n = n) > n2) {
            char[] arrc3 = arrc2;
            int n3 = n2;
            char c = arrc3[n3];
            int n4 = n2 % 5;
            int n5 = n4 != 0 ? (n4 != 1 ? (n4 != 2 ? (n4 != 3 ? 96 : 20) : 64) : 54) : 39;
            arrc3[n3] = (char)(c ^ n5);
            n2++;
        }
        arrstring[0] = new String(arrc2).intern();
        char[] arrc4 = "".toCharArray();
        int n6 = arrc4.length;
        char[] arrc5 = arrc4;
        int n7 = 0;
        while ((n6 = n6) > n7) {
            char[] arrc6 = arrc5;
            int n8 = n7;
            char c = arrc6[n8];
            int n9 = n7 % 5;
            int n10 = n9 != 0 ? (n9 != 1 ? (n9 != 2 ? (n9 != 3 ? 96 : 20) : 64) : 54) : 39;
            arrc6[n8] = (char)(c ^ n10);
            n7++;
        }
        arrstring[1] = new String(arrc5).intern();
        encodedStrings = arrstring;
    }
}
