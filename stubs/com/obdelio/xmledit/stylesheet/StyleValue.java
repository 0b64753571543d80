// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xmledit.stylesheet;

import java.awt.Color;

import org.apache.batik.bridge.PaintServer;
import org.apache.batik.css.engine.value.Value;
import org.apache.batik.css.engine.value.svg.ColorManager;
import org.apache.batik.css.parser.Parser;
import org.w3c.css.sac.LexicalUnit;

/**
 * CSS values. Batik's CSS parser and colour manager do the parsing.
 */
public final class StyleValue {
    private StyleValue() {
    }

    /**
     * A colour in CSS syntax (#rgb, #rrggbb, rgb(r, g, b) or a keyword), or null when the text
     * is not one.
     */
    public static Color parseColor(String text) {
        try {
            LexicalUnit unit = new Parser().parsePropertyValue(text);
            if (unit == null || unit.getNextLexicalUnit() != null) {
                return null;
            }
            ColorManager manager = new ColorManager();
            // Keywords are looked up in the manager's own table; no engine is needed for them.
            Value value = manager.computeValue(null, null, null, 0, null,
                manager.createValue(unit, null));
            return PaintServer.convertColor(value, 1);
        } catch (Exception e) {
            // A parse error, an unknown keyword, or a system colour, which needs a live engine.
            return null;
        }
    }
}
