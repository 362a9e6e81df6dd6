package com.solribex.search.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads unit groups from dictionary file.
 * Each line contains comma-separated equivalent units (e.g., "ml,milliliter,밀리리터")
 */
final class UnitsLoader {

  /**
   * Each line is one group of units. If a unit appears on two lines, the later line replaces its
   * mapping, so groups are never merged.
   */
  static Map<String, Set<String>> loadUnitsMap(Path path) {
    if (path == null) return Map.of();

    Map<String, Set<String>> out = new HashMap<>();
    try (BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
      String line;
      while ((line = br.readLine()) != null) {
        line = line.strip();

        // Skip empty lines and comments
        if (line.isEmpty() || line.startsWith("#")) continue;

        // Split by comma and add all equivalent units
        String[] units = line.split(",");
        Set<String> equivalents = new LinkedHashSet<>();
        for (String unit : units) {
          String unitLower = unit.trim().toLowerCase();
          // Empty pieces from ",,", or a trailing comma, are dropped.
          if (!unitLower.isEmpty()) {
            equivalents.add(unitLower);
          }
        }
        
        // Map each unit to ALL equivalents (including itself)
        // This ensures any unit in the group can find all other units
        for (String unit : equivalents) {
          out.put(unit, Set.copyOf(equivalents));
        }
      }
    } catch (IOException e) {
      // Any read error, including bytes that are not valid UTF-8, discards everything loaded so
      // far and returns an empty map.
      return Map.of();
    }
    return Map.copyOf(out);
  }

  /** Returns only the unit keys */
  static Set<String> loadUnitsLower(Path path) {
    Map<String, Set<String>> map = loadUnitsMap(path);
    return map.isEmpty() ? Set.of() : Set.copyOf(map.keySet());
  }

  private UnitsLoader() {}
}
