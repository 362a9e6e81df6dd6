/*
 * Registers the factory under the token filter name decimal-unit-merge, so each analyzer setting
 * using that name gets its own DecimalChainMergeFilterFactory built from its settings.
 */
package com.solribex.search.plugin;

import java.util.Map;

import org.elasticsearch.index.analysis.TokenFilterFactory;
import org.elasticsearch.indices.analysis.AnalysisModule;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

public class DecimalUnitPlugin extends Plugin implements AnalysisPlugin {
    @Override
    public Map<String, AnalysisModule.AnalysisProvider<TokenFilterFactory>> getTokenFilters() {
        return Map.of("decimal-unit-merge",
                (indexSettings, env, name, settings) ->
                        new DecimalChainMergeFilterFactory(indexSettings, env, name, settings));
    }
}
