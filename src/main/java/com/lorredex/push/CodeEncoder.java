/*
 * buildCode inserts a digit derived from N into the decimal digits of I. encode joins three
 * strings with a separator that it computes from a fixed digit table in three rewriting passes.
 * Because that table is constant, the separator is the same on every call; only T, _Z and _K vary.
 */
package com.lorredex.push;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CodeEncoder {
    String buildCode(int N, long I) {
        String _I = Long.toString(I);
        char[] j = _I.toCharArray();
        int m = 9;
        // m becomes the rightmost nonzero digit of I, or stays 9 when every digit is zero.
        for (int i = j.length - 1; i >= 0; i--) {
            if (!Character.toString(j[i]).contains("0")) {
                m = Integer.parseInt(Character.toString(j[i]));
                break;
            }

        }
        // For example, with I=12345 and N=10: m=5, z=0 and q=3. The digits split into [1,2,3] and
        // [4,5], so the result is "123045".
        long z = N % m;
        int q = Integer.parseInt(Character.toString(_I.charAt(_I.length() - 3)));

        char[] aa = Long.valueOf(I).toString().toCharArray();
        long[] dd = new long[aa.length];
        for (int g = 0; g < aa.length; ++g) {
            dd[g] = Character.getNumericValue(aa[g]);
        }
        List<Long> s1 = toLongList(Arrays.copyOfRange(dd, 0, q));
        List<Long> s2 = toLongList(Arrays.copyOfRange(dd, q, _I.length()));
        s1.add(((Long) z));
        s1.addAll(s2);

        StringBuilder o = new StringBuilder();
        for (Long d :
                s1) {
            o.append(Long.toString(d));
        }

        return o.toString();
    }

    List<Long> toLongList(long[] input) {
        List<Long> output = new ArrayList<Long>();
        for (long v:input) output.add(v);
        return output;
    }

    Payload encode(final Payload T, final String _Z, final String _K){
        // A null part gives an empty payload instead of a joined string.
        if(T.getValue() == null || _Z == null || _K == null) return Payload.of("");
        byte[] X = {49, 56, 49, 55, 49};

        Payload Z = new Payload("");
        // Each table byte is converted to its digit value, and the digits are concatenated into
        // one string.
        for (byte i: X) Z = Payload.of(Z.getValue()+ Character.getNumericValue(i));
        char[] L;
        Payload G = new Payload("");

        if (Z.getValue() != null && !Z.getValue().isEmpty()) {
            StringBuilder out = new StringBuilder();
            L = Z.getValue().toCharArray();
            for (int i = 0; i < L.length; ++i) {
                // First pass: at even positions other than the last, the code appends d + (d<<d)
                // and then d<<d. At odd positions it compares d with the digit mirrored at 4 - i,
                // which assumes a five-digit string. The last digit is followed by "0".
                if (i % 2 == 0 && i < (L.length - 1) ) {
                    out.append((Character.getNumericValue(L[i]) + (Character.getNumericValue(L[i])<<Character.getNumericValue(L[i]))));
                    out.append((Character.getNumericValue(L[i])<<Character.getNumericValue(L[i])));
                }
                else if (i < (L.length - 1)) {
                    out.append(Math.abs(Character.getNumericValue(L[i]) - Character.getNumericValue(L[4 - i])));
                    out.append((Character.getNumericValue(L[i])+Math.abs(Character.getNumericValue(L[i]) - Character.getNumericValue(L[4 - i]))));
                }
                else {
                    out.append(L[i]); out.append("0");
                }
            }
            Z = Payload.of(out.toString());
        } else Z = Payload.of("");
        if (Z.getValue() != null && !Z.getValue().isEmpty()) {
            StringBuilder out = new StringBuilder();
            L = Z.getValue().toCharArray();
            for (int i = 0; i < L.length; i = i + 2) {
                // Second pass, over digit pairs: the first two pairs append the product and then
                // the second digit, and the next two append the product plus one. Any later or
                // unpaired digit appends the digit times six, then "0".
                if (i < 4 && (i+1) < L.length) {
                    out.append((Character.getNumericValue(L[i]) * Character.getNumericValue(L[i+1]))); out.append(Character.getNumericValue(L[i+1]));;
                }
                else if (i < 8 && (i+1) < L.length) {
                    out.append((Character.getNumericValue(L[i]) * Character.getNumericValue(L[i+1]))+1); out.append(Character.getNumericValue(L[i+1]));;
                }
                else {
                    out.append((Character.getNumericValue(L[i]) * 6)); out.append("0");
                }
            }

            Z = Payload.of(out.toString());
        } else Z = Payload.of("");
        L = Z.getValue().toCharArray();

        // Third pass: each two-digit group becomes one character code, and an odd trailing digit
        // is dropped.
        for (int i = 0; i < L.length; i = i + 2) {
            if ((i+1) < L.length) {
                String c = "" + (L[i]) + (L[i+1]);
                G = Payload.of(G.getValue() + (char)Integer.parseInt(c));
            }
        }

        /* joins the three parts with the derived separator G */
        return Payload.of(TextUtils.join(G.getValue(), new String[]{T.getValue(), _Z, _K}));
    }
}
