/*
 * Buffers the whole incoming token stream on the first incrementToken call, rewrites it, then
 * replays the result one token per call. The rewrite first joins digit, dot, digit runs into one
 * decimal token unless they sit in a longer dotted chain, then handles a number directly followed
 * by a known unit. Index mode keeps both tokens and stacks num+unit and equivalent-unit variants
 * at position increment zero, while search mode replaces the pair with one num+unit token unless
 * either side touches other letters or digits. Upstream tokens come back by restoring their
 * captured attribute state, while built tokens are written field by field.
 */
package com.solribex.search.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.AttributeSource;

public final class DecimalChainMergeFilter extends TokenFilter {

    // Attributes
    private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute posIncAttr = addAttribute(PositionIncrementAttribute.class);
    private final TypeAttribute typeAttr = addAttribute(TypeAttribute.class);

    // State
    private final List<Token> allTokens = new ArrayList<>();
    /**
     * Tokens waiting to be emitted, filled once by processAllTokens and drained in order by
     * incrementToken.
     */
    private final Queue<Token> output = new LinkedList<>();
    /**
     * Keys of the units map; isUnit lower-cases a term before looking it up here, so only
     * lower-case keys can ever match.
     */
    private final Set<String> unitsLower;

    // Units map: maps each unit to its equivalent group (e.g., "ml" -> {"ml", "milliliter", "밀리리터"})
    private final Map<String, Set<String>> unitsMap;
    /**
     * Fixed at construction: true runs processForIndexMode, false runs processForSearchMode.
     */
    private final boolean indexMode;
    /**
     * Set once the input is fully consumed so later calls only drain output; cleared again by
     * reset.
     */
    private boolean processed = false;

    public DecimalChainMergeFilter(TokenStream input, Map<String, Set<String>> unitsMap, boolean indexMode) {
        super(input);
        // A null map becomes empty collections, so no term counts as a unit and only decimal
        // merging remains.
        this.unitsMap = unitsMap == null ? Map.of() : unitsMap;
        this.unitsLower = unitsMap == null ? Set.of() : unitsMap.keySet();
        this.indexMode = indexMode;
    }
    
    /**
     * Create a units map from a set of units.
     * Each unit is lower-cased and mapped to itself as an equivalent set.
     * @param units Set of unit strings
     * @return Map where each unit maps to a set containing itself
     */
    public static Map<String, Set<String>> createUnitsMap(Set<String> units) {
        if (units == null || units.isEmpty()) {
            return Map.of();
        }
        Map<String, Set<String>> map = new HashMap<>();
        for (String unit : units) {
            String unitLower = unit.toLowerCase();
            // Each key maps to a set holding only itself, so generateUnitTokens finds no other
            // equivalents and index mode adds just num+unit; inputs differing only in case
            // collapse to one key.
            map.put(unitLower, Set.of(unitLower));
        }
        return map;
    }

    @Override
    public boolean incrementToken() throws IOException {
        // Resetting every attribute first keeps a built token from inheriting type or other values
        // from the previous token, since only term, offsets, increment and sometimes type are set
        // afterwards.
        clearAttributes();

        // First pass: collect and process all tokens
        if (!processed) {
            // Drains the entire upstream stream before emitting anything, snapshotting each
            // token's full attribute state so it can be replayed unchanged later.
            while (input.incrementToken()) {
                Token t = new Token();
                t.term = termAttr.toString();
                t.startOffset = offsetAttr.startOffset();
                t.endOffset = offsetAttr.endOffset();
                t.positionIncrement = posIncAttr.getPositionIncrement();
                t.state = captureState();
                allTokens.add(t);
            }
            processAllTokens();
            processed = true;
        }

        // Output processed tokens
        if (!output.isEmpty()) {
            Token t = output.poll();
            // Built tokens are written field by field instead of restoring a state; any attribute
            // not set here stays at the default left by clearAttributes.
            if (t.synthetic) {
                termAttr.setEmpty().append(t.term);
                offsetAttr.setOffset(t.startOffset, t.endOffset);
                posIncAttr.setPositionIncrement(t.positionIncrement);
                if (t.type != null) {
                    typeAttr.setType(t.type);
                }
            } else {
                // Restores every attribute of the upstream token, including ones this filter never
                // reads.
                restoreState(t.state);
            }
            return true;
        }

        // Reached once the queue is empty, and keeps being returned until reset refills the
        // buffers.
        return false;
    }

    private void processAllTokens() {
        if (indexMode) {
            processForIndexMode();
        } else {
            processForSearchMode();
        }
    }

    private void processForIndexMode() {
        // First merge decimals: n . n → n.n
        List<Token> processedTokens = mergeDecimals(allTokens);
        
        // Example with the units line ml,milliliter: touching tokens 2 . 5 ml become 2.5 and ml,
        // and the output is 2.5, 2.5ml (inc 0), 2.5milliliter (inc 0), ml with its own increment,
        // then milliliter (inc 0).
        for (int j = 0; j < processedTokens.size(); j++) {
            Token currentToken = processedTokens.get(j);
            
            if (j + 1 < processedTokens.size()) {
                Token nextToken = processedTokens.get(j + 1);
                
                if (isNumber(currentToken.term) && isUnit(nextToken.term) && isAdjacent(currentToken, nextToken)) {
                    // Found: [num] + [unit] → keep original + add [num+unit]
                    output.add(currentToken);
                    
                    // Generate additional tokens
                    List<Token> additionalTokens = new ArrayList<>();
                    generateUnitTokens(currentToken.term, nextToken, currentToken.startOffset, nextToken.endOffset, additionalTokens);
                    
                    // Add combined tokens (num+unit, num+equivalent unit) starting at the number's offset
                    for (Token t : additionalTokens) {
                        // Combined forms start at the number's offset while bare equivalents start
                        // at the unit's, so this test places combined forms on the number's
                        // position and bare equivalents after the unit.
                        if (t.startOffset == currentToken.startOffset) {
                            output.add(t);
                        }
                    }
                    
                    output.add(nextToken); // original unit
                    
                    // Add remaining tokens (equivalent units alone) with increment 0
                    for (Token t : additionalTokens) {
                        if (t.startOffset != currentToken.startOffset) {
                            output.add(t);
                        }
                    }
                    
                    // The unit is already emitted, so it must not be examined again as the start
                    // of a new pair.
                    j++; // skip next token
                    continue;
                }
            }
            
            output.add(currentToken);
        }
    }
    
    /**
     * Merge consecutive decimal number patterns before any other processing
     * This ensures n.n patterns are treated as independent tokens throughout the system
     * 
     * Only merges when NOT part of a longer chain (not preceded or followed by another dot)
     */
    private List<Token> mergeDecimals(List<Token> tokens) {
        List<Token> result = new ArrayList<>();
        int i = 0;
        
        // Example: touching 3 . 14 becomes one token 3.14, but 1 . 2 . 3 stays as five tokens,
        // because the triple at 1 is followed by dot and digits and the triple at 2 is preceded by
        // digits and dot; any offset gap also blocks merging.
        while (i < tokens.size()) {
            // Check for n . n pattern
            if (i + 2 < tokens.size()) {
                Token first = tokens.get(i);
                Token second = tokens.get(i + 1);
                Token third = tokens.get(i + 2);
                
                if (isDigits(first.term) && isDot(second.term) && isDigits(third.term) &&
                    isAdjacent(first, second) && isAdjacent(second, third)) {
                    
                    // Check if it's actually part of n . n . n.. chain (should be preserved as separate)
                    boolean isMultipleDecimal = false;
                    
                    // Check if followed by another dot and more digits (n.n.n pattern)
                    if (i + 3 < tokens.size()) {
                        Token next = tokens.get(i + 3);
                        if (isDot(next.term) && isAdjacent(third, next)) {
                            if (i + 4 < tokens.size()) {
                                Token nextNext = tokens.get(i + 4);
                                if (isDigits(nextNext.term) && isAdjacent(next, nextNext)) {
                                    isMultipleDecimal = true;
                                }
                            }
                        }
                    }
                    
                    // Check if preceded by another dot (n.n.n pattern)
                    if (i >= 2) {
                        Token prevPrev = tokens.get(i - 2);
                        Token prev = tokens.get(i - 1);
                        if (isDigits(prevPrev.term) && isDot(prev.term) &&
                            isAdjacent(prevPrev, prev) && isAdjacent(prev, first)) {
                            isMultipleDecimal = true;
                        }
                    }
                    
                    if (!isMultipleDecimal) {
                        // Create merged token n.n
                        Token merged = new Token();
                        merged.term = first.term + "." + third.term;
                        merged.startOffset = first.startOffset;
                        merged.endOffset = third.endOffset;
                        // The merged token takes the first part's increment; the dot's and the
                        // second number's increments are dropped, so it fills one position.
                        merged.positionIncrement = first.positionIncrement;
                        merged.synthetic = true;
                        // Because synthetic is true, incrementToken writes the fields and does not
                        // restore this state.
                        merged.state = first.state;  // Reuse the first token's state
                        result.add(merged);
                        
                        i += 3;  // Skip the original 3 tokens
                        continue;
                    }
                }
            }
            
            // Keep original token
            result.add(tokens.get(i));
            i++;
        }
        
        return result;
    }

    /**
     * Equivalents are compared lower-cased, while the num+unit term keeps the unit's original
     * case; with two or more equivalents their relative order follows the set's iteration order.
     */
    private void generateUnitTokens(String numStr, Token originalUnit, int startOffset, int endOffset, List<Token> additionalTokens) {
        // Add the original unit combination (num+unit)
        Token combinedToken = new Token();
        combinedToken.term = numStr + originalUnit.term;
        combinedToken.startOffset = startOffset;
        combinedToken.endOffset = endOffset;
        combinedToken.positionIncrement = 0;
        combinedToken.synthetic = true;
        combinedToken.type = "additional";
        additionalTokens.add(combinedToken);

        // Look up equivalent units in the units map
        if (!unitsMap.isEmpty() && unitsMap.containsKey(originalUnit.term.toLowerCase())) {
            Set<String> equivalents = unitsMap.get(originalUnit.term.toLowerCase());
            
            for (String equiv : equivalents) {
                // Don't add the same unit again
                if (!equiv.equals(originalUnit.term.toLowerCase())) {
                    // Token: num+equivalent_unit
                    Token equivCombined = new Token();
                    equivCombined.term = numStr + equiv;
                    equivCombined.startOffset = startOffset;
                    equivCombined.endOffset = endOffset;
                    equivCombined.positionIncrement = 0;
                    equivCombined.synthetic = true;
                    equivCombined.type = "additional";
                    additionalTokens.add(equivCombined);
                    
                    // Token: equivalent_unit alone
                    Token equivUnit = new Token();
                    equivUnit.term = equiv;
                    equivUnit.startOffset = originalUnit.startOffset;
                    equivUnit.endOffset = originalUnit.endOffset;
                    equivUnit.positionIncrement = 0;
                    equivUnit.synthetic = true;
                    equivUnit.type = "additional";
                    additionalTokens.add(equivUnit);
                }
            }
        }
    }

    /**
     * Unlike index mode, a qualifying pair is replaced by one token, so the number and unit are
     * not also emitted on their own.
     */
    private void processForSearchMode() {
        // First merge decimals: n . n → n.n
        List<Token> processedTokens = mergeDecimals(allTokens);
        
        int i = 0;
        while (i < processedTokens.size()) {
            if (i + 1 < processedTokens.size()) {
                Token num = processedTokens.get(i);
                Token unit = processedTokens.get(i + 1);

                if (isNumber(num.term) && isUnit(unit.term) && isAdjacent(num, unit)) {
                    // Check if the number is directly preceded by an alphanumeric token (contiguity check)
                    if (i > 0) {
                        // Example: touching tokens a, 10, ml keep 10 unmerged and ml is emitted
                        // alone on the next pass; only ASCII letters and digits block, so a
                        // touching non-ASCII token does not.
                        Token prev = processedTokens.get(i - 1);
                        if (isAdjacent(prev, num) && containsAsciiAlnum(prev.term)) {
                            output.add(processedTokens.get(i));
                            i++;
                            continue; // keep number as is, no num+unit merge
                        }
                    }

                    // Check if unit is followed by a letter or number (contiguity check)
                    if (i + 2 < processedTokens.size()) {
                        // A touching number or ASCII-letter token after the unit, as in 10 ml 5,
                        // likewise blocks the merge.
                        Token next = processedTokens.get(i + 2);
                        if (isAdjacent(unit, next) && (isNumber(next.term) || containsAsciiAlpha(next.term))) {
                            output.add(processedTokens.get(i));
                            i++;
                            continue; // keep number as is, no num+unit merge
                        }
                    }

                    // Create num+unit token
                    Token combinedToken = new Token();
                    combinedToken.term = num.term + unit.term;
                    combinedToken.startOffset = num.startOffset;
                    combinedToken.endOffset = unit.endOffset;
                    // The combined token takes the number's position; the unit's increment is
                    // dropped.
                    combinedToken.positionIncrement = num.positionIncrement;
                    combinedToken.synthetic = true;
                    combinedToken.state = num.state;
                    output.add(combinedToken);

                    i += 2;
                    continue;
                }
            }
            output.add(processedTokens.get(i));
            i++;
        }
    }

    /**
     * True only for one or more ASCII digits; signs, dots and other digit scripts fail.
     */
    private boolean isDigits(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Allows at most one dot anywhere plus at least one digit, so 5, 2.5, .5 and 5. pass while a
     * lone dot and 1.2.3 fail; decimals merged by mergeDecimals therefore count as numbers.
     */
    private boolean isNumber(String s) {
        if (s == null || s.isEmpty()) return false;

        boolean hasDot = false;
        boolean hasDigit = false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') {
                if (hasDot) return false;
                hasDot = true;
            } else if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else {
                return false;
            }
        }

        return hasDigit;
    }

    private boolean isDot(String s) {
        return ".".equals(s);
    }

    private boolean isUnit(String s) {
        return s != null && !s.isBlank() && unitsLower.contains(s.toLowerCase());
    }

    private boolean containsAsciiAlnum(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                return true;
            }
        }
        return false;
    }

    private boolean containsAsciiAlpha(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tokens touch only when one ends exactly where the next starts, so any gap such as a space
     * stops every merge rule.
     */
    private boolean isAdjacent(Token a, Token b) {
        return a.endOffset == b.startOffset;
    }

    @Override
    public void reset() throws IOException {
        // Clearing the buffers and flag lets the instance read a new stream; otherwise processed
        // stays true and the next stream would yield nothing.
        super.reset();
        allTokens.clear();
        output.clear();
        processed = false;
    }

    @Override
    public void end() throws IOException {
        super.end();
    }

    /**
     * The captured state replays upstream tokens, while the other fields rebuild synthetic ones;
     * type is set only on index-mode extras.
     */
    private static class Token {
        String term;
        int startOffset;
        int endOffset;
        int positionIncrement;
        AttributeSource.State state;
        boolean synthetic = false;
        String type;
    }
}
