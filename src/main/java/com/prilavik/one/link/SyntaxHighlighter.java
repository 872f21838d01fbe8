/*
 * Renders source code as HTML in which every token is wrapped in a font color tag. PrettifyParser
 * splits the input into tokens given as offset and length. The first style key of each token picks
 * a color from a static map, and unknown keys fall back to the pln color. Each token's text is
 * HTML-escaped and its whitespace is made to survive HTML rendering.
 */
package com.prilavik.one.link;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import prettify.PrettifyParser;
import syntaxhighlight.ParseResult;
import syntaxhighlight.Parser;

public class SyntaxHighlighter {

    // region Fields

    private static final Map<String, String> colorByType = createColorMap();

    private final Parser lexer = new PrettifyParser();

    // endregion Fields

    // region Methods

    public String highlight(String language, String input) {

        StringBuilder output = new StringBuilder();

        List<ParseResult> tokens = lexer.parse(language, input);

        for (ParseResult token : tokens) {

            // Assumes every token carries at least one style key.
            String tokenType = token.getStyleKeys().get(0);
            // Escaping comes first; if the whitespace entities were inserted before it, their
            // ampersands would be escaped again. Spaces and tabs become en-spaces and newlines
            // become br tags because HTML would otherwise collapse them.
            String value = StringEscapeUtils.escapeHtml4(input.substring(token.getOffset(), token.getOffset() + token.getLength())).replace("\n", "<br/>").replace("\t", "&ensp;&ensp;&ensp;&ensp;").replace(" ", "&ensp;");
            output.append(String.format("<font color=\"#%s\">%s</font>", colorFor(tokenType), value));
        }

        return output.toString();
    }

    private String colorFor(String tokenType) {
        // Any token type not in the map gets the pln color.
        return colorByType.containsKey(tokenType) ? colorByType.get(tokenType) : colorByType.get("pln");
    }

    private static Map<String, String> createColorMap() {
        Map<String, String> map = new HashMap<>();
        map.put("typ","660066");
        map.put("kwd","000088");
        map.put("lit","006666");
        map.put("com","880000");
        map.put("str","008800");
        map.put("pun","666600");
        map.put("pln","000000");
        return map;
    }

    // endregion Methods
}
