/*
 * Reduces a pair of ints to lowest terms with Euclid's algorithm.
 */
package com.zalvolio.gongpaipai.util;

/**
 * 数值工具
 */
public class ValueUtil {

    /**
     * 描述：求两数的最简比，例如 (3000, 4000) 得 {3, 4}，(1080, 1920) 得 {9, 16}。
     */
    public static int[] getScale(int a, int b) {
        int g = gcd(Math.abs(a), Math.abs(b));
        // g is 0 only when both inputs are 0; returning them unchanged avoids dividing by zero.
        if (g == 0) {
            return new int[]{a, b};
        }
        return new int[]{a / g, b / g};
    }

    private static int gcd(int a, int b) {
        // For (3000, 4000) the pairs go (4000, 3000), (3000, 1000), (1000, 0), which gives 1000.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
