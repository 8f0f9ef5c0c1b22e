// Stand-in for the ksoap2 SOAP client library (org.ksoap2), which no registry here serves.
// Written from the app's callers; only the members they use.
package org.ksoap2.serialization;

/**
 * Describes a property's type. The app sets the type but never hands the object on,
 * so nothing reads it.
 */
public class PropertyInfo {

    public static final Class<?> INTEGER_CLASS = Integer.class;

    public Object type;
}
