// A small replacement for ksoap2, written for this project (ksoap2 is not served by any registry
// here). It has only the members the app calls, plus what the envelope needs internally.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named element in a namespace with ordered child properties: the request body (one child per
 * parameter) or a parsed reply element (child element name to its text or nested SoapObject).
 */
public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/** The value of the first child with that name; throws when there is none. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}

	String getNamespace() {
		return namespace;
	}

	String getName() {
		return name;
	}

	int count() {
		return names.size();
	}

	String nameAt(int i) {
		return names.get(i);
	}

	Object valueAt(int i) {
		return values.get(i);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < names.size(); i++)
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
