package com.lf.digester.ant.type;

/**
 * The text of a nested option element; null when the element has no text.
 */
public class CLIOptionType {

    protected String text = null;

    public void addText(String text) {
        // Each call replaces the previous text; nothing is appended.
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
