package app.graphics.svg;

import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * A parsed SVG image (AndroidSVG); each drawable call renders it into a new picture drawable, to be
 * shown on a software layer.
 */
public class SvgDrawable {
    private final SVG svg;

    public SvgDrawable(InputStream in) throws Exception {
        svg = SVG.getFromInputStream(in);
    }

    public PictureDrawable getDrawable() {
        return new PictureDrawable(svg.renderToPicture());
    }

    public PictureDrawable toDrawable() {
        return getDrawable();
    }

    public PictureDrawable createDrawable() {
        return getDrawable();
    }

    public PictureDrawable createPictureDrawable() {
        return getDrawable();
    }
}
