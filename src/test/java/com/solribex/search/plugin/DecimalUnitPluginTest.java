/*
 * Tests the decimal-unit-merge token filter end to end. Each test writes a units file under a
 * temporary Elasticsearch home, gets the filter factory from DecimalUnitPlugin by type name, and
 * runs it over a nori KoreanTokenizer that keeps punctuation. Search mode should join a decimal
 * and a directly following unit into one token. Index mode should keep the original tokens and
 * stack merged and equivalent forms on them.
 */
package com.solribex.search.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.ko.KoreanTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.analysis.TokenFilterFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecimalUnitPluginTest {

    @TempDir
    Path home;

    private Environment env;

    @BeforeEach
    void writeUnitsFile() throws IOException {
        Files.createDirectories(home.resolve("config/units"));
        // Each non-comment line lists equivalent unit spellings separated by commas. The tests
        // below rely on upper-case entries being lower-cased, empty entries being skipped and the
        // # line giving no units.
        Files.writeString(home.resolve("config/units/units.txt"),
                "# weights left out: g,kg\n\nML, Milliliter,,밀리리터,\nl,liter,리터\n", StandardCharsets.UTF_8);
        // The relative units_path used below, units/units.txt, reaches this file through the
        // config directory under this home; one test reaches it by absolute path instead.
        env = new Environment(Settings.builder().put("path.home", home.toString()).build(), null);
    }

    /** Builds the filter the way Elasticsearch does: by type name from the plugin. */
    private TokenFilterFactory factory(String unitsPath, String mode) throws IOException {
        Settings.Builder settings = Settings.builder().put("units_path", unitsPath);
        if (mode != null) {
            settings.put("mode", mode);
        }
        // No index settings are passed, so the filter is built from env and the given settings
        // alone.
        return new DecimalUnitPlugin().getTokenFilters().get("decimal-unit-merge")
                .get(null, env, "f", settings.build());
    }

    private static Tokenizer nori(String text) {
        // The arguments give no user dictionary, discarded compound parts, no unknown unigrams and
        // kept punctuation, so dots and spaces reach the filter as tokens.
        Tokenizer tokenizer = new KoreanTokenizer(TokenStream.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, null,
                KoreanTokenizer.DecompoundMode.DISCARD, false, false);
        tokenizer.setReader(new StringReader(text));
        return tokenizer;
    }

    /** Each token as term/start-end/position increment/type. */
    private static List<String> tokens(TokenStream stream) throws IOException {
        CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
        OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
        PositionIncrementAttribute posInc = stream.addAttribute(PositionIncrementAttribute.class);
        TypeAttribute type = stream.addAttribute(TypeAttribute.class);
        List<String> out = new ArrayList<>();
        // reset, end and close follow the TokenStream contract; closing is also what lets the
        // reuse test hand the tokenizer a new reader.
        stream.reset();
        while (stream.incrementToken()) {
            out.add(term + "/" + offset.startOffset() + "-" + offset.endOffset() + "/"
                    + posInc.getPositionIncrement() + "/" + type.type());
        }
        stream.end();
        stream.close();
        return out;
    }

    private static List<String> terms(TokenStream stream) throws IOException {
        List<String> out = new ArrayList<>();
        for (String token : tokens(stream)) {
            out.add(token.substring(0, token.indexOf('/')));
        }
        return out;
    }

    @Test
    void searchModeMergesDecimalsAndDirectlyFollowingUnits() throws IOException {
        TokenFilterFactory search = factory("units/units.txt", null);
        // With discard_punctuation false, nori keeps the spaces as tokens too.
        assertEquals(List.of("우유", " ", "1.5L", " ", "500ml"), terms(search.create(nori("우유 1.5L 500ml"))));
        // With two decimal points nothing merges at all.
        assertEquals(List.of("1", ".", "2", ".", "3"), terms(search.create(nori("1.2.3"))));
        // Digits right after Latin letters are not merged with their unit.
        assertEquals(List.of("abc", "500", "ml"), terms(search.create(nori("abc500ml"))));
        // A unit followed straight by another digit is not merged either.
        assertEquals(List.of("500", "ml", "2"), terms(search.create(nori("500ml2"))));
        // Hangul right before the number does not block merging.
        assertEquals(List.of("생수", "500ml"), terms(search.create(nori("생수500ml"))));
    }

    @Test
    void indexModeKeepsOriginalsAndStacksEquivalents() throws IOException {
        List<String> tokens = tokens(factory("units/units.txt", "index").create(nori("500ml")));
        // The original tokens come with increment 1 and type word. The stacked forms follow at
        // increment 0 and span the whole number-plus-unit range, in no fixed order, hence the
        // sets.
        assertEquals("500/0-3/1/word", tokens.get(0));
        assertEquals(Set.of("500ml/0-5/0/additional", "500milliliter/0-5/0/additional",
                "500밀리리터/0-5/0/additional"), Set.copyOf(tokens.subList(1, 4)));
        // The unit token also gets its own equivalents stacked, without a second ml.
        assertEquals("ml/3-5/1/word", tokens.get(4));
        assertEquals(Set.of("milliliter/3-5/0/additional", "밀리리터/3-5/0/additional"),
                Set.copyOf(tokens.subList(5, 7)));
        assertEquals(7, tokens.size());
    }

    @Test
    void unitsFileAndSettingsAreRead() throws IOException {
        // The file's upper-case "ML" and "Milliliter" were lower-cased; empty pieces were dropped.
        assertEquals(Set.of("2", "2밀리리터", "2ml", "2milliliter", "밀리리터", "ml", "milliliter"),
                Set.copyOf(terms(factory("units/units.txt", "INDEX").create(nori("2밀리리터")))));
        // The comment line's "kg" is no unit.
        String absolute = home.resolve("config/units/units.txt").toString();
        // Mode is matched without regard to case ("INDEX" above), but an unknown mode like "indx"
        // acts as search mode: 3l merges and nothing is stacked.
        assertEquals(List.of("3l", " ", "5", "kg"), terms(factory(absolute, "indx").create(nori("3l 5kg"))));
        // No units without the file, but decimals still merge.
        assertEquals(List.of("1.5", "l"), terms(factory("units/missing.txt", null).create(nori("1.5l"))));
    }

    @Test
    void filterBuiltDirectlyFromLuceneCode() throws IOException {
        // The filter works without Elasticsearch. "L" in the units set matches, and the merged
        // token keeps the input's case.
        TokenStream stream = new DecimalChainMergeFilter(nori("생수 2L"),
                DecimalChainMergeFilter.createUnitsMap(Set.of("ml", "L")), false);
        assertEquals(List.of("생수", " ", "2L"), terms(stream));
    }

    @Test
    void reusedFilterGivesWhatAFreshOneGives() throws IOException {
        Tokenizer tokenizer = nori("우유 1.5L");
        TokenStream stream = factory("units/units.txt", "index").create(tokenizer);
        tokens(stream);
        tokenizer.setReader(new StringReader("물 500ml"));
        // Equal output shows the reused filter carries nothing over from its first run.
        assertEquals(tokens(factory("units/units.txt", "index").create(nori("물 500ml"))), tokens(stream));
    }
}
