// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An element: its name, the namespace declarations it makes, its attributes and children.
 */
public final class Element extends Node {
    private final Name name;
    private final Map<String, Namespace> declarations = new LinkedHashMap<String, Namespace>();
    private final List<Attribute> attributes = new ArrayList<Attribute>();
    private Node firstChild;
    private Node lastChild;
    private URL baseURL;

    public Element(Name name) {
        this.name = name;
    }

    public Type getType() {
        return Type.ELEMENT;
    }

    public Name getName() {
        return name;
    }

    public Namespace getNamespace() {
        return name.namespace;
    }

    /**
     * Declares a prefix ("" for the default namespace) on this element.
     */
    public void declareNamespace(String prefix, Namespace namespace) {
        declarations.put(prefix, namespace);
    }

    /**
     * The prefix bound to the namespace here, looking up through the ancestors and skipping
     * prefixes that a nearer element rebinds. The default namespace counts for elements only.
     */
    public String lookupPrefix(Namespace namespace, boolean attribute) {
        Set<String> rebound = new HashSet<String>();
        for (Element e = this; e != null; e = e.parent) {
            for (Map.Entry<String, Namespace> d : e.declarations.entrySet()) {
                if (d.getValue() == namespace && !rebound.contains(d.getKey()) &&
                    !(attribute && d.getKey().isEmpty())) {
                    return d.getKey();
                }
                rebound.add(d.getKey());
            }
        }
        return null;
    }

    public void setAttribute(Name name, String value) {
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).name == name) {
                attributes.set(i, new Attribute(name, value));
                return;
            }
        }
        attributes.add(new Attribute(name, value));
    }

    /**
     * The value of the attribute, or null when the element has none of that name.
     */
    public String getAttribute(Name name) {
        for (Attribute a : attributes) {
            if (a.name == name) {
                return a.value;
            }
        }
        return null;
    }

    public Iterator<Attribute> getAttributes() {
        return attributes.iterator();
    }

    public void appendChild(Node child) {
        child.parent = this;
        if (lastChild == null) {
            firstChild = child;
        } else {
            lastChild.nextSibling = child;
        }
        lastChild = child;
    }

    public Node getFirstChild() {
        return firstChild;
    }

    public void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    /**
     * This element's base URL, else its parent's.
     */
    public URL getBaseURL() {
        return (baseURL == null && parent != null) ? parent.getBaseURL() : baseURL;
    }
}
