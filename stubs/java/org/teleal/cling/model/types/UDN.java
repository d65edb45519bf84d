// Stand-in for Cling 1.0 (org.teleal.cling.model.types): a Unique Device Name, "uuid:<identifier>".
package org.teleal.cling.model.types;

/**
 * Unlike Cling's UDN, this stub has no toString giving "uuid:<identifier>", so Object's toString
 * applies.
 */
public class UDN {
    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public static UDN valueOf(String udn) {
        return new UDN(udn.startsWith("uuid:") ? udn.substring(5) : udn);
    }

    public String getIdentifierString() {
        return identifierString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }
}
