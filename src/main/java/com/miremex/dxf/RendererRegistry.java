/*
 * Caches renderers by file name, with one map for plain renderers and one for converting
 * renderers, so a file is loaded once per kind until it is dropped. The first request for a name
 * creates and stores the renderer. Keys are the raw strings, so different spellings of the same
 * path load the file again.
 */
package com.miremex.dxf;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Simple singleton registry of renderers by file name.
 */
public class RendererRegistry {

    /**
     * Created lazily by getInstance on first use.
     */
    private static RendererRegistry instance;
    private HashMap<String, Renderer> renderers = new HashMap<String, Renderer>();
    private HashMap<String, Renderer> converterRenderers = new HashMap<String, Renderer>();

    final static RendererRegistry getInstance() {
        if (instance == null) {
            instance = new RendererRegistry();
        }
        return instance;
    }

    private RendererRegistry() {
    }

    private static String urlToAbsPath(String path) {
        try {
            path = new URL(path).getFile();
        } catch (MalformedURLException mue) {
            return new File(path).getAbsolutePath();
        }
        return new File(path).getAbsolutePath();
    }
    /**
     * Provides the Renderer for the given file
     * Returns null if the file name is null or empty.
     */
    public static Renderer getRendererForFile(String filename) {
        // A null or empty name returns null and leaves the cache untouched.
        if (filename == null || filename.length() == 0) {
            return null;
        }
        System.out.println("file=" + filename);
        Renderer r = getInstance().renderers.get(filename);
        // If the constructor throws, nothing is stored; a renderer that loads but reports isValid
        // false is still cached and returned later.
        if (r == null) {
            r = new RendererImpl(filename);
            getInstance().renderers.put(filename, r);
        }
        return r;
    }
    public static Renderer getConverterRendererForFile(String filename) {
        if (filename == null || filename.length() == 0) return null;
        Renderer r = getInstance().converterRenderers.get(filename);
        if (r == null) {
            // Built separately from the plain renderer, so a file requested both ways is loaded
            // twice.
            r = new ConverterRendererImpl(filename);
            getInstance().converterRenderers.put(filename, r);
        }
        return r;
    }
    public static void dropRendererForFile(String filename) {
        // Clears the name from both caches, so the next request loads the file again.
        getInstance().renderers.remove(filename);
        getInstance().converterRenderers.remove(filename);
    }
}
