// Part of the example host, which does the editor's part on the command line.
package com.obdelio.xmledit.host;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * Builds the editor's element tree from an XML file, as the editor does when it opens one.
 */
public final class ElementLoader {
    private ElementLoader() {
    }

    /**
     * The root element of the file, with the file's URL as its base URL.
     */
    public static Element load(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // An SVG DOCTYPE names a DTD on the web; it is not needed to read the tree.
        factory.setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = toElement(factory.newDocumentBuilder().parse(file).getDocumentElement());
        root.setBaseURL(FileUtil.fileToURL(file));
        return root;
    }

    private static Element toElement(org.w3c.dom.Element source) {
        Element element = new Element(name(source.getNamespaceURI(), source.getLocalName()));
        NamedNodeMap attributes = source.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
                // xmlns="..." declares the default namespace, xmlns:p="..." the prefix p.
                String prefix = (a.getPrefix() == null) ? "" : a.getLocalName();
                element.declareNamespace(prefix, Namespace.get(a.getValue()));
            } else {
                element.setAttribute(name(a.getNamespaceURI(), a.getLocalName()), a.getValue());
            }
        }
        for (org.w3c.dom.Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getNodeType()) {
                case org.w3c.dom.Node.ELEMENT_NODE:
                    element.appendChild(toElement((org.w3c.dom.Element) n));
                    break;
                case org.w3c.dom.Node.TEXT_NODE:
                case org.w3c.dom.Node.CDATA_SECTION_NODE:
                    element.appendChild(new Text(n.getNodeValue()));
                    break;
                case org.w3c.dom.Node.COMMENT_NODE:
                    element.appendChild(new Comment(n.getNodeValue()));
                    break;
                case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
                    element.appendChild(new ProcessingInstruction(n.getNodeName(), n.getNodeValue()));
                    break;
                default:
                    break;
            }
        }
        return element;
    }

    private static Name name(String namespaceURI, String localName) {
        return Name.get(Namespace.get(namespaceURI), localName);
    }
}
