/* Stand-in for JSR-75's ContactList (see PIM): the contacts read from the contacts file. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
    private final Vector contacts;

    ContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() {
        return contacts.elements();
    }

    /**
     * Does nothing, unlike JSR-75's close.
     */
    public void close() {
    }
}
