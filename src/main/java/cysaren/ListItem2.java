/*
 * Holds a numeric code, its text and a selection flag; set replaces both values.
 */
package cysaren;

final class ListItem2
{
  protected boolean selected = false;
  
  protected int code;
  protected String text;
  
  public ListItem2(BaseScreen screen, int code, String text)
  {
    this.code = code;
    this.text = text;
  }
  
  public final void set(int code, String text) {
    this.code = code;
    this.text = text;
  }
}
