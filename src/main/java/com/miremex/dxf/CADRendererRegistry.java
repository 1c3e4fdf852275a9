/*
 * Caches one renderer per file name, keeping CADRendererImpl and CADConverterRendererImpl
 * instances in separate maps and creating each lazily on first request. Null, empty or nonexistent
 * paths return null and are never cached, and dropRendererForFile evicts a file from both maps.
 */
package com.miremex.dxf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CADRendererRegistry {
    private final Map<String, CADRenderer> renderers = new HashMap<>();
    private final Map<String, CADRenderer> converterRenderers = new HashMap<>();

    public CADRenderer getRendererForFile(String fileName) {
        return getForFile(fileName, renderers, CADRendererImpl::new);
    }

    public CADRenderer getConverterRendererForFile(String fileName) {
        return getForFile(fileName, converterRenderers, CADConverterRendererImpl::new);
    }

    private static <T> T getForFile(String fileName, Map<String, T> map, Function<String, ? extends T> constructor) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }

        if (!Files.exists(Path.of(fileName))) {
            return null;
        }

        // If the constructor throws, nothing is stored; a renderer that finished construction but
        // is not valid stays cached. Keys are the raw strings, so two spellings of one path get
        // separate renderers.
        return map.computeIfAbsent(fileName, constructor);
    }

    public void dropRendererForFile(String file) {
        renderers.remove(file);
        converterRenderers.remove(file);
    }
}
