// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xml.doc;

/**
 * A node of the editor's document tree.
 */
public abstract class Node {
    public enum Type { ELEMENT, TEXT, COMMENT, PROCESSING_INSTRUCTION }

    Element parent;
    Node nextSibling;

    public abstract Type getType();

    public Node getNextSibling() {
        return nextSibling;
    }
}
