/*
 * Stand-in for the phone's contact book (JSR-75 PIM): only
 * the calls FriendPickScreen makes. The contacts are read from a text file, one "name<TAB>number"
 * a line, or the name alone for a contact without a number: the file named by the system property
 * pim.contacts, else stubs/contacts.txt.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM();
    }

    /**
     * Both arguments are ignored; JSR-75 throws IllegalArgumentException on invalid ones.
     */
    public ContactList openPIMList(int listType, int mode) throws IOException {
        Vector contacts = new Vector();
        String file = System.getProperty("pim.contacts", "stubs/contacts.txt");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    contacts.addElement(new Contact(line.substring(0, tab).trim(), line.substring(tab + 1).trim()));
                } else if (line.trim().length() > 0) {
                    contacts.addElement(new Contact(line.trim(), null));
                }
            }
        } finally {
            in.close();
        }
        return new ContactList(contacts);
    }
}
