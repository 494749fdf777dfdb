// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (outside library, not served by any registry):
// a method name in a namespace with named properties, used both as a SOAP request and as the parsed reply
// (see com.zentavex.util.SoapUtil).
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	/** What a reply element without text reads as, as in ksoap2. */
	public static final String EMPTY = "anyType{}";

	private String namespace;
	private String name;
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return names.size();
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The property's value (its toString() is the text); unknown names fail as in ksoap2. */
	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(index);
	}

	public String getPropertyAsString(String name) {
		Object value = getProperty(name);
		return value == null ? "" : value.toString();
	}
}
