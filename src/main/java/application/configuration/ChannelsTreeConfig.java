/*
 * Keeps an ordered list of channel tree items, each pairing a type with a channel name, and
 * converts it to and from the XML configuration file. Reading takes the one ChannelsTreeOrdering
 * element inside a Config element and turns each child element into an item: the tag gives the
 * type and the text gives the channel. Writing puts a Config wrapper named ChannelsTree around one
 * field per item. An empty list counts as the default and is written as an empty ordering element,
 * which reads back as no items.
 */
package application.configuration;

import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.javafx.ChannelsTreeItem;

public final class ChannelsTreeConfig implements Config {
	/**
	 * List order is the order of the child elements read, and it is the order in which items are
	 * written back.
	 */
	private List<ChannelsTreeItem> channelsTreeItems;
	
	public ChannelsTreeConfig() {
		channelsTreeItems = new ArrayList<ChannelsTreeItem>();
	}
	
	/**
	 * Stores the given list itself, so the caller and this config share it, and later changes
	 * through either are seen by both.
	 */
	public ChannelsTreeConfig(List<ChannelsTreeItem> channelsTreeItems) {
		this.channelsTreeItems = channelsTreeItems;
	}

	/**
	 * Builds the config from a Config element; if that element has no single ChannelsTreeOrdering,
	 * the list stays empty.
	 */
	public ChannelsTreeConfig(Element element) {
		channelsTreeItems = new ArrayList<ChannelsTreeItem>();
		fromElement(element);
	}
	
	public List<ChannelsTreeItem> getChannelsTreeItems() {
		return channelsTreeItems;
	}
	
	public void setChannelsTreeItems(List<ChannelsTreeItem> channelsTreeItems) {
		this.channelsTreeItems = channelsTreeItems;
	}

	private boolean fromElement(Element element) {
		channelsTreeItems.clear();
		
		// Check we have ChannelsTreeOrdering element in our XML
		NodeList orderingNList = element.getElementsByTagName("ChannelsTreeOrdering");
		// getElementsByTagName searches all descendants, so nested matches are counted too; zero
		// or two or more matches return false and leave the list empty.
		if (orderingNList.getLength() != 1) return false;

		// Get our ordering elements
		Node channelsTreeOrderingNode = orderingNList.item(0);
		Element channelsTreeOrderingElement = (Element) channelsTreeOrderingNode;

		// Read our tuple elements
		for (Node child = channelsTreeOrderingElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only element children become items, so whitespace text and comments between them are
			// skipped; for example, children Group "A" and Channel "B" give the items (Group, A)
			// and (Channel, B).
			if (child instanceof Element) {
				Element orderingElement = (Element) child;
				String type = orderingElement.getNodeName();
				// getTextContent joins the text of all descendants, so a child that holds nested
				// elements yields their text run together.
				String channel = orderingElement.getTextContent();
		        ChannelsTreeItem channelsTreeItem = new ChannelsTreeItem(type, channel);
		        channelsTreeItems.add(channelsTreeItem);
			}
		}

		return true;
	}
	
	/**
	 * Finds the Config element named ChannelsTree directly under a Configuration root with XPath
	 * and reads the direct children of that Config element.
	 */
	private boolean fromElement(Document document) {
		channelsTreeItems.clear();
		
		XPath xPath =  XPathFactory.newInstance().newXPath();
		try {
			// Check we have ChannelsTreeOrdering element in our document
			String xPathExpression = "/Configuration/Config[@name='ChannelsTree']";
			XPathExpression expr = xPath.compile(xPathExpression);
			NodeList orderingNList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
			// Zero matches, or more than one Config named ChannelsTree, return false and leave the
			// list empty.
			if (orderingNList.getLength() != 1) return false;

			// Get our ordering elements
			Node channelsTreeOrderingNode = orderingNList.item(0);
			Element channelsTreeOrderingElement = (Element) channelsTreeOrderingNode;

			// Read our tuple elements
			for (Node child = channelsTreeOrderingElement.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					Element orderingElement = (Element) child;
					String type = orderingElement.getNodeName();
					String channel = orderingElement.getTextContent();
			        ChannelsTreeItem channelsTreeItem = new ChannelsTreeItem(type, channel);
			        channelsTreeItems.add(channelsTreeItem);
				}
			}

		} catch (XPathExpressionException exception) {
			// A failure to compile or evaluate the XPath expression returns false; any items
			// already added stay in the list.
			return false;
		}
		
		
		return true;
	}
	
	@Override
	public String xmlElementName() {
		return "ChannelsTree";
	}

	@Override
	public List<String> xmlDefaultConfig() {
		List<String> xmDefiniiton = new ArrayList<>();
		// The default holds only the wrapper and an opened-then-closed ordering element, with no
		// items between them.
		xmDefiniiton.add(asXMLElement("Config", "ChannelsTree"));
		xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", true));
		xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", false));
		xmDefiniiton.add(asXMLElement("Config", false));
		return xmDefiniiton;
	}

	@Override
	public List<String> getXMLConfig() {
		List<String> xmDefiniiton = new ArrayList<>();
		xmDefiniiton.add(asXMLElement("Config", "ChannelsTree"));
		// With no items, one self-contained empty element is written instead of an open and close
		// pair.
		if (channelsTreeItems.isEmpty() == true) {
			xmDefiniiton.add(asXMLEmptyElement("ChannelsTreeOrdering"));
		} else {
			xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", true));
			for (int i = 0; i < channelsTreeItems.size(); i++) {
				ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);
				// The type's first letter is capitalised when written, and the name becomes the
				// field's text.
				String line = asXMLField(Utilities.capitaliseFirstLetter(channelsTreeItem.type), channelsTreeItem.name);
				xmDefiniiton.add(line);
			}
			xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", false));
		}
		xmDefiniiton.add(asXMLElement("Config", false));
		return xmDefiniiton;
	}

	@Override
	public void setXMLConfig(List<String> config) {
		return;
	}

	@Override
	public boolean isDefault() {
		// The default is exactly the state with no items.
		if (channelsTreeItems.isEmpty() == true) {
			return true;
		}
		return false;
	}
}
