/*
 * Extracts header fields and a body from an XML message payload into a string map. parseMessage
 * parses the bytes into a DOM and takes the first message element in document order. It then uses
 * getChild and getValue to read from, sent, subject and type under header, plus body. A missing
 * header or body leaves those keys out. Any failure is logged and the map collected so far is
 * returned, which is empty when the payload isn't well-formed XML, so callers never see an
 * exception.
 */
package hu.lanroro.microseqr;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MqttMessageParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttMessageParser.class);

    /**
     * Returns the first direct element child with the given name, or null when the parent is null
     * or has none; deeper descendants are not searched.
     */
    private static Node getChild(Node parentNode, String nodeName) {
        if (parentNode != null && parentNode.hasChildNodes()) {
            for (Node child = parentNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (child.getNodeName().equals(nodeName)) {
                        return child;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the value of the first direct text child, or an empty string when the node is null
     * or has no text child. Only TEXT_NODE counts, so text inside a CDATA section or only under a
     * nested element reads as empty.
     */
    private static String getValue(Node node) {
        String value = "";

        if (node != null && node.hasChildNodes()) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    value = child.getNodeValue();
                    break;
                }
            }
        }

        return value;
    }

    public static Map<String, String> parseMessage(byte[] payload) {
        Map<String, String> message = new HashMap<String, String>();

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Payloads come from the network, so DTDs and entity expansion are refused where supported
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                LOGGER.debug("disallow-doctype-decl not supported");
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document d = db.parse(new ByteArrayInputStream(payload));
            // Merges adjacent text nodes, so getValue, which stops at the first text child, sees
            // the whole run rather than a fragment.
            d.getDocumentElement().normalize();
            // Searches the whole tree, so the message element need not be the root; only the first
            // match is used.
            NodeList nodeList = d.getElementsByTagName("message");

            if (nodeList != null && nodeList.getLength() > 0) {
                Node messageNode = nodeList.item(0);
                if (messageNode != null) {
                    Node headerNode = getChild(messageNode, "header");
                    // When a header exists all four keys are set, each empty if its child is
                    // absent.
                    if (headerNode != null) {
                        message.put("from", getValue(getChild(headerNode, "from")));
                        message.put("sent", getValue(getChild(headerNode, "sent")));
                        message.put("subject", getValue(getChild(headerNode, "subject")));
                        message.put("type", getValue(getChild(headerNode, "type")));
                    }

                    Node bodyNode = getChild(messageNode, "body");
                    if (bodyNode != null) {
                        message.put("body", getValue(bodyNode));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("message parsing error", e);
        }

        return message;
    }
}
