// Stand-in for the ksoap2 SOAP client library (org.ksoap2), which no registry here serves.
// Written from the app's callers; only the members they use.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named element with ordered, named properties. As a request it becomes the method
 * element of the SOAP body; as an answer it holds the body's first element, whose
 * properties are the text of its child elements (Strings).
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> propertyNames = new ArrayList<String>();
    private final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    /** @throws ArrayIndexOutOfBoundsException when there is no property at index */
    public Object getProperty(int index) {
        if (index < 0 || index >= propertyValues.size()) {
            throw new ArrayIndexOutOfBoundsException(
                    "no property " + index + " in " + name + " (" + propertyValues.size() + " properties)");
        }
        return propertyValues.get(index);
    }

    // Read by HttpTransportSE to write the request.

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }
}
