/*
 * Wraps the platform's built-in SAX factory: namespace awareness is turned on once in the
 * constructor, and parser creation and feature calls are passed on to the wrapped factory. Only
 * the wrapped factory's settings reach the parsers. Namespace awareness or validation set on this
 * object itself is not passed on, so every parser it makes is namespace-aware.
 */
package com.selverel.photofinish.base;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host JVM's SAX parsers, namespace-aware as Android's are: AndroidSVG reads element local
 * names, which a JVM parser fills only in this mode. Chosen by surefire's argLine.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

	/**
	 * newDefaultInstance ignores the factory system property, so it returns the platform parser
	 * rather than looking this class up again.
	 */
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
