/* Stand-in for JSR-75's Contact (see PIM): one name and one telephone number. */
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

    public String getString(int field, int index) {
        return field == TEL ? tel : name;
    }
}
