package stubs.nori;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ko.KoreanTokenizer;
import org.elasticsearch.index.analysis.TokenizerFactory;
import org.elasticsearch.indices.analysis.AnalysisModule;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Stand-in for Elastic's analysis-nori plugin: only the tokenizer type "nori_tokenizer" with the
 * setting "discard_punctuation" (default true), handed to Lucene's KoreanTokenizer with no user
 * dictionary and compound words discarded.
 */
public class NoriStandInPlugin extends Plugin implements AnalysisPlugin {
    @Override
    public Map<String, AnalysisModule.AnalysisProvider<TokenizerFactory>> getTokenizers() {
        return Map.of("nori_tokenizer", (indexSettings, env, name, settings) -> {
            boolean discardPunctuation = settings.getAsBoolean("discard_punctuation", true);
            // decompound_mode and user_dictionary settings are ignored in this stub, unlike
            // Elasticsearch's nori_tokenizer, which honours both.
            return TokenizerFactory.newFactory(name, () -> new KoreanTokenizer(TokenStream.DEFAULT_TOKEN_ATTRIBUTE_FACTORY,
                    null, KoreanTokenizer.DecompoundMode.DISCARD, false, discardPunctuation));
        });
    }
}
