// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xml.name;

import com.obdelio.xml.doc.Element;

import java.util.HashMap;
import java.util.Map;

/**
 * A namespace-qualified name. There is one instance per name, so names compare with ==.
 */
public final class Name {
    private static final Map<String, Name> INSTANCES = new HashMap<String, Name>();

    public final Namespace namespace;
    public final String localPart;

    private Name(Namespace namespace, String localPart) {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    public static synchronized Name get(Namespace namespace, String localPart) {
        String key = namespace.uri + '}' + localPart;
        Name name = INSTANCES.get(key);
        if (name == null) {
            name = new Name(namespace, localPart);
            INSTANCES.put(key, name);
        }
        return name;
    }

    /**
     * The qualified name as the namespace declarations in scope at the context element spell
     * it. An attribute needs a prefix to be in a namespace, an element may use the default one.
     * A namespace with no usable declaration gives the local part alone.
     */
    public String format(boolean attribute, Element context) {
        if (namespace == Namespace.NONE) {
            return localPart;
        }
        String prefix = (namespace == Namespace.XML) ? "xml" :
            context.lookupPrefix(namespace, attribute);
        return (prefix == null || prefix.isEmpty()) ? localPart : prefix + ':' + localPart;
    }
}
