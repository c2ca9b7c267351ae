/* Stand-in for JSR-75's Contact (see PIM): one name and one telephone number, or none. */
package javax.microedition.pim;

public class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;
    private final String name;
    private final String tel;

    Contact(String name, String tel) {
        this.name = name;
        this.tel = tel;
    }

    /** As JSR-75's: a field that holds no value at the index throws IndexOutOfBoundsException. */
    public String getString(int field, int index) {
        if (field == TEL && tel == null) {
            throw new IndexOutOfBoundsException("no telephone number");
        }
        // The index is ignored; JSR-75 throws IndexOutOfBoundsException past countValues.
        return field == TEL ? tel : name;
    }

    public int countValues(int field) {
        return field == TEL && tel == null ? 0 : 1;
    }
}
