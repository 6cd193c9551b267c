/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.utils.Nodes (not served by any registry): a list of nodes
 * as a NodeList.
 */
package iaik.xml.crypto.utils;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Nodes {

	public static NodeList nodeList(List<? extends Node> nodos) {
		return new NodeList() {
			@Override
			public Node item(int indice) {
				return indice < nodos.size() ? nodos.get(indice) : null;
			}

			@Override
			public int getLength() {
				return nodos.size();
			}
		};
	}
}
