/*
 * Stand-in for com.larvalabs.svgandroid.SVGParser (svg-android), which no registry here serves.
 * It hands the parsing on to com.caverock.androidsvg (AndroidSVG 1.2.1).
 */
package com.larvalabs.svgandroid;

import java.io.InputStream;

public class SVGParser {

    /**
     * Parses an SVG document. A file that is not valid SVG throws a RuntimeException (unchecked,
     * as the original's parse exception is), so the caller can show its no-data view.
     */
    public static SVG getSVGFromInputStream(InputStream in) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromInputStream(in));
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new RuntimeException("Invalid SVG: " + e.getMessage(), e);
        }
    }
}
