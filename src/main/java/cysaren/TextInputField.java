/*
 * Single-line text field over a fixed-size byte buffer, one byte per character, driven by
 * handleKey and drawn by paint. Digits go in directly, or in multi-tap mode cycle through keypad
 * letters while a RepaintThread in multiTapTimer marks the key being tapped; uppercase key codes
 * are appended as they are. inputMode bits change behaviour: 2 makes a number kept within minValue
 * and maxValue and stepped by left and right, 4 masks the text, and 16 adds a shiftState prefix
 * and lets a tapped key cycle to its digit. parent.hidden is cleared when a digit is typed and set
 * when the field empties.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Widget {
   /**
    * Only the first length bytes are valid; its size is maxLength, fixed at construction.
    */
   private byte[] buffer;
   protected int maxLength = 0;
   protected boolean directInput = true;
   /**
    * Non-null and alive while the last character is still being chosen; highlight holds the key
    * being tapped.
    */
   protected RepaintThread multiTapTimer;
   protected String hint = null;
   protected int minValue = 0;
   protected int maxValue = 0;
   protected int inputMode = 1;
   /**
    * Static, so every field shares it; 0 and 1 pick the prefix paint shows in mode 16, and any
    * other value shows none.
    */
   protected static byte shiftState = -1;
   private int hintColor;
   public int focusColor;
   public int fillColor;
   protected int length = 0;

   public TextInputField(int capacity) {
      this.maxLength = capacity;
      this.buffer = new byte[this.maxLength];
      this.focusColor = CommonUtil.colorWhite;
      this.hintColor = CommonUtil.colorGray;
      this.fillColor = 0;
   }

   public final String getText() {
      return new String(this.buffer, 0, this.length);
   }

   public final void setText(String text) {
      // The text replaces the buffer; text longer than maxLength is ignored.
      if (text.length() <= this.maxLength) {
         System.arraycopy(text.getBytes(), 0, this.buffer, 0, text.length());
         this.length = text.length();
      }

   }

   public final void paint(Graphics g) {
      CommonUtil.fillRectangle(g, this.bounds, this.fillColor);
      if (!this.selected) {
         CommonUtil.drawBorder(g, this.bounds, this.hintColor);
      } else {
         CommonUtil.drawBorder(g, this.bounds, this.focusColor);
      }

      int textX = this.bounds.left + 2;
      int textY = this.bounds.top + CommonUtil.lineSpacingTop;
      String text = "";
      int color = CommonUtil.colorWhite;
      // A hint takes the place of an empty field and is drawn in hintColor.
      if (this.hint != null && this.length == 0) {
         text = this.hint;
         color = this.hintColor;
      } else if ((this.inputMode & 4) != 0) {
         // password field: mask every character
         for(int i = 0; i < this.length; ++i) {
            text = text + '*';
         }
      } else {
         text = new String(this.buffer, 0, this.length);
         if ((this.inputMode & 16) != 0) {
            if (shiftState == 0) {
               text = "SH " + text;
            } else if (shiftState == 1) {
               text = "SZ " + text;
            }
         }
      }

      int style = 0;
      // style 2 is passed to drawText only when the text is wider than the box.
      if (CommonUtil.font.stringWidth(text) > this.bounds.right - this.bounds.left) {
         style = 2;
      }

      CommonUtil.drawText(g, text, textX, textY, 20, color, style);
      if (this.selected) {
         int cursorX;
         if (this.multiTapTimer == null || !this.multiTapTimer.isAlive()) {
            cursorX = textX + CommonUtil.font.stringWidth(text);
         } else {
            // the last letter is still being chosen, so the cursor stays before it
            cursorX = textX + CommonUtil.font.substringWidth(text, 0, text.length() - 1);
         }

         g.setColor(CommonUtil.colorWhite);
         g.drawLine(cursorX, textY + 2, cursorX, textY + CommonUtil.fontHeight - 4);
      }

   }

   public final boolean handleKey(int key) {
      if (key >= 48 && key <= 57) {
         if (this.parent != null) {
            this.parent.hidden = false;
         }

         if (this.multiTapTimer != null && this.multiTapTimer.highlight == key) {
            // same key pressed again while the multi-tap timer runs: cycle its letters
            this.startMultiTap(key);
            String letters;
            int letterCount;
            // The timer is only started for keys '2' to '9', so key-50 indexes keypadLetters from
            // 0 to 7.
            if ((letterCount = (letters = CommonUtil.keypadLetters[key - 50]).length()) > 0) {
               // Taps cycle the last character through the key's letters. After the last letter it
               // becomes the digit itself in mode 16, or else the first letter again, and from the
               // digit it returns to the first letter. With three letters and mode 16, taps give
               // letter 1, 2, 3, the digit, then letter 1.
               if (this.buffer[this.length - 1] != key) {
                  for(int i = 0; i < letterCount; ++i) {
                     byte letter = (byte)letters.charAt(i);
                     if (this.buffer[this.length - 1] == letter) {
                        if (i == letterCount - 1) {
                           if ((this.inputMode & 16) != 0) {
                              this.buffer[this.length - 1] = (byte)key;
                              return true;
                           }
                           this.buffer[this.length - 1] = (byte)letters.charAt(0);
                           return true;
                        }
                        this.buffer[this.length - 1] = (byte)letters.charAt(i + 1);
                        return true;
                     }
                  }
                  // A last character that is not among the letters is left as it is.
                  return true;
               }
               this.buffer[this.length - 1] = (byte)letters.charAt(0);
            }
         } else if (this.length < this.maxLength) {
            // In multi-tap mode keys '2' to '9' start a new character at the key's first letter;
            // '0' and '1' then add nothing, since only direct input appends a raw digit.
            if (!this.directInput && key >= 50 && key <= 57) {
               this.startMultiTap(key);
               String letters = CommonUtil.keypadLetters[key - 50];
               this.buffer[this.length] = (byte)letters.charAt(0);
               ++this.length;
            } else {
               this.multiTapTimer = null;
               if (this.directInput) {
                  this.buffer[this.length] = (byte)key;
                  ++this.length;
                  if ((this.inputMode & 2) != 0) {
                     // numeric field: strip leading zeros and clamp to the maximum
                     if (this.buffer[0] == 48) {
                        this.setText("" + Integer.valueOf(this.getText()).intValue());
                     }

                     // Example with maxValue 500: "0" then 7 gives "07", rewritten to "7"; then 8
                     // and 9 give "789", which is clamped to "500".
                     if (Integer.valueOf(this.getText()).intValue() > this.maxValue) {
                        this.setText("" + this.maxValue);
                     }
                  }
               }
            }
         }

         return true;
      }

      // Key codes 'A' to 'Z' are appended directly, bypassing multi-tap and the numeric clamp.
      if (key >= 65 && key <= 90 && this.length < this.maxLength) {
         this.buffer[this.length] = (byte)key;
         ++this.length;
         return true;
      }

      // In a numeric field left is always taken here, so it steps the value down instead of
      // deleting; at a bound nothing changes and the key falls through unconsumed.
      if ((this.inputMode & 2) != 0 && (key == CommonUtil.keyLeft || key == CommonUtil.keyRight)) {
         int value;
         int previous = value = Integer.valueOf(this.getText()).intValue();
         if (key == CommonUtil.keyLeft) {
            if (value > this.minValue) {
               --value;
            }
         } else if (key == CommonUtil.keyRight && value < this.maxValue) {
            ++value;
         }

         if (previous != value) {
            this.setText("" + value);
            return true;
         }
      } else if (key == CommonUtil.keyClear || key == CommonUtil.keyLeft || key == CommonUtil.keySoftRight || key == 35) {
         if (this.length > 0) {
            // These keys clear the whole field, while the others delete one character; either way
            // the next key starts a new character. Emptying a numeric field refills it with
            // minValue and marks the parent hidden.
            if (CommonUtil.keyClear != 0 && (key == CommonUtil.keySoftRight || key == 35)) {
               // When keyClear is zero, soft-right and '#' take the one-character path below
               // instead.
               this.length = 0;
               this.multiTapTimer = null;
            } else {
               --this.length;
               this.multiTapTimer = null;
            }

            if (this.length == 0) {
               if ((this.inputMode & 2) != 0) {
                  this.setText("" + this.minValue);
               }

               if (this.parent != null) {
                  this.parent.hidden = true;
               }
            }

            return true;
         }

         // An already empty field does not consume the key.
         if (this.length == 0) {
            this.multiTapTimer = null;
            return false;
         }
      }

      return false;
   }

   /**
    * Replaces the reference to any earlier timer with a newly started thread keyed to this key;
    * the earlier thread is not stopped here.
    */
   private void startMultiTap(int key) {
      this.multiTapTimer = new RepaintThread(this);
      this.multiTapTimer.highlight = key;
      this.multiTapTimer.start();
   }
}
