/*
 * Builds DecimalChainMergeFilter instances for one configured filter. The unit groups file named
 * by units_path is resolved against the node's config directory and read once here, and the same
 * map is handed to every filter created. A mode of index in any letter case selects index mode;
 * any other value, or none, gives search mode.
 */
package com.solribex.search.plugin;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.analysis.AbstractTokenFilterFactory;

public class DecimalChainMergeFilterFactory extends AbstractTokenFilterFactory {
    private final Map<String, Set<String>> unitsMap;
    private final boolean indexMode;

    public DecimalChainMergeFilterFactory(IndexSettings indexSettings, Environment env, String name, Settings settings) {
        super(name, settings);

        // Load units from file relative to the config directory
        String unitsPath = settings.get("units_path");
        Map<String, Set<String>> loaded = Map.of();
        // With no path the map stays empty, so the filters only merge decimals.
        if (unitsPath != null && !unitsPath.isBlank()) {
            Path p = env.configDir().resolve(unitsPath);
            loaded = UnitsLoader.loadUnitsMap(p);
        }
        this.unitsMap = loaded;

        String mode = settings.get("mode", "search");
        this.indexMode = "index".equalsIgnoreCase(mode);
    }

    @Override
    public TokenStream create(TokenStream in) {
        return new DecimalChainMergeFilter(in, unitsMap, indexMode);
    }
}
