package com.obtavio.xml.ext;

import com.obtavio.xml.Xml;

/**
 * Would keep "virtual" nodes of an Xml model (deleted nodes still shown); no part of the program
 * creates such nodes, so there is nothing to hold.
 */
public class VirtualsManager {
	public VirtualsManager(Xml xml) {
	}

	public void clearVirtuals() {
		// no virtual nodes are kept
	}
}
