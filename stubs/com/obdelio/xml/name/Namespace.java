// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xml.name;

import java.util.HashMap;
import java.util.Map;

/**
 * An XML namespace. There is one instance per URI, so namespaces compare with ==.
 */
public final class Namespace {
    private static final Map<String, Namespace> INSTANCES = new HashMap<String, Namespace>();

    /** No namespace; its URI is the empty string. */
    public static final Namespace NONE = get("");
    public static final Namespace XML = get("http://www.w3.org/XML/1998/namespace");
    public static final Namespace SVG = get("http://www.w3.org/2000/svg");

    public final String uri;

    private Namespace(String uri) {
        this.uri = uri;
    }

    /**
     * The namespace of this URI; null or "" gives NONE.
     */
    public static synchronized Namespace get(String uri) {
        String key = (uri == null) ? "" : uri;
        Namespace ns = INSTANCES.get(key);
        if (ns == null) {
            ns = new Namespace(key);
            INSTANCES.put(key, ns);
        }
        return ns;
    }
}
