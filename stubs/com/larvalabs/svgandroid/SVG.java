/*
 * Stand-in for com.larvalabs.svgandroid.SVG (svg-android), which no registry here serves. It wraps
 * a document parsed by com.caverock.androidsvg (AndroidSVG 1.2.1), which also does the drawing.
 */
package com.larvalabs.svgandroid;

import android.graphics.drawable.PictureDrawable;

/**
 * A parsed SVG image, made by SVGParser.
 */
public class SVG {

    private final com.caverock.androidsvg.SVG document;

    SVG(com.caverock.androidsvg.SVG document) {
        this.document = document;
    }

    /**
     * Records the image into a Picture at its own size and wraps it in a drawable. A
     * PictureDrawable is drawn only in a software layer.
     */
    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(document.renderToPicture());
    }
}
