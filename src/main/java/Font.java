/*
 * Draws bitmap text from a table of byte strings loaded from a resource, using glyph images and
 * offsets from a SpriteSheet. Each glyph has a second layer stored charLimit entries later.
 * initialize folds that layer into the per-font advances in glyphSpacing, and drawText paints it
 * over the first layer. Inside a string, '|' (124) ends a line, 170 followed by a digit switches
 * font, and '^' (94) stands for a number. loadData measures every string once into lineWidths and
 * blockHeights, which drawText then uses for alignment. All state is static and shared through
 * currentFont, lastAdvance and lineHeight.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Font
{
  public static String textFileName = "";
  /**
   * Bytes of all strings back to back; string i starts at charOffsets[i] and ends before
   * charOffsets[i + 1].
   */
  public static int charData[];
  /**
   * Has one more entry than there are strings, so its last entry is the total length of charData.
   */
  public static int charOffsets[];
  public static int lineWidths[];
  public static int blockHeights[];
  private static int stringCount;
  /**
   * Advance per glyph, indexed by glyph + font * charLimit; getGlyph copies the matching entry
   * into lastAdvance.
   */
  public static int glyphSpacing[];
  public static int fontCount;
  public static int currentFont;
  public static int savedFont;
  public static int fontBase[];
  public static int averageOffsets[];
  /**
   * Glyph slots per font, which is also the distance from a glyph to its second layer in the
   * sprite sheet.
   */
  public static int charLimit = 192;
  /**
   * Advance of the glyph last returned by getGlyph; callers read it right after the call.
   */
  public static int lastAdvance;
  public static SpriteSheet fontImages;
  private static int charIndex;
  private static int loopIndex;
  public static int lineHeight;
  public static boolean loaded = false;

  /**
   * Maps a byte to a glyph: codes 32 to 159 become 0 to 127, and codes below 32 (including the 1
   * that loadData puts before punctuation) become glyph 0, the space. With 192 slots, codes 160 to
   * 255 become 96 to 191. For example 'A' (65) gives 33 and 233 gives 169.
   */
  public static int getGlyph(int code)
  {
    int value = code & 0xFF;
    int glyph = value - 32;
    if (value < 32)
    {
      glyph = 0;
    }
    if ((value >= 160) && (charLimit == 192))
    {
      glyph = value - 64;
    }
    lastAdvance = glyphSpacing[(glyph + currentFont * charLimit)];
    return fontBase[currentFont] + glyph;
  }

  public static void updateLineHeight()
  {
    // Line height is 5/4 of the height of 'A' in the current font: a 12-pixel 'A' gives 120 >> 3 =
    // 15.
    lineHeight = (fontImages.getHeight(getGlyph(65)) * 10 >> 3);
  }

  public static String getString(int index)
  {
    int length = getStringLength(index);
    int start = charOffsets[index];
    char[] chars = new char[length];
    for (int i = 0; i < length; i++)
    {
      chars[i] = ((char)(charData[(start + i)] & 0xFF));
    }
    return new String(chars, 0, length);
  }

  /**
   * Counts the nonzero bytes of the slot minus one, which drops the '|' that setString writes
   * before its zero: "AB|" followed by 0 gives 2.
   */
  public static int getStringLength(int index)
  {
    int end = charOffsets[(index + 1)];
    int pos = charOffsets[index];

    int len = -1;
    while ((pos < end) && (charData[pos] != 0))
    {
      pos++;
      len++;
    }
    return len;
  }

  /**
   * The text plus its '|' must fit before charOffsets[index + 1]; nothing here checks that bound.
   * A zero is written only when room is left, and otherwise the next offset bounds the string.
   */
  public static void setString(int index, String s) {
    int pos = charOffsets[index];

    for (int i = 0; i < s.length(); i++) {
      charData[(pos++)] = s.charAt(i);
    }
    charData[(pos++)] = 124;

    if (pos != charOffsets[(index + 1)])
      charData[pos] = 0;
  }

  /**
   * fontCount, fontBase and averageOffsets must be filled before this call, since they are not
   * allocated here. Keep the order: getGlyph needs glyphSpacing, and measureLine in loadData needs
   * both the spacing and lineHeight.
   */
  public void initialize(SpriteSheet sheet)
  {
    fontImages = sheet;
    currentFont = 0;
    savedFont = 0;

    // Entries for ch from 1 up are measured below; slot 0 is set after the loop.
    glyphSpacing = new int[charLimit * fontCount];
    for (int font = 0; font < fontCount; font++) {
      int sumWidth = 0;
      int countWidth = 0;
      for (int ch = 1; ch < charLimit; ch++) {
        int base = ch + fontBase[font];
        int leftA = fontImages.getOffsetX(base);
        int leftB = fontImages.getOffsetX(base + charLimit);
        int rightA = fontImages.getOffsetX(base) + fontImages.getWidth(base);
        int rightB = fontImages.getOffsetX(base + charLimit) + 
          fontImages.getWidth(base + charLimit);
        // When the second layer has width, the advance spans both layers. averageOffsets ends up
        // as the mean left offset, which drawText subtracts from x.
        if ((leftB != rightB)) {
          int min = Math.min(leftA, leftB);
          glyphSpacing[(ch + font * charLimit)] = (Math.max(rightA, rightB) - min - 1);
          sumWidth += min;
          countWidth++;
        } else {
          glyphSpacing[(ch + font * charLimit)] = (rightA - leftA - 1);
          if (leftA != 0) {
            countWidth++;
            sumWidth += leftA;
          }
        }
      }
      // Slot 0, the space, gets two thirds of the advance of 'A' (glyph 33) minus one: an advance
      // of 9 gives 6 - 1 = 5.
      glyphSpacing[(charLimit * font)] = (glyphSpacing[(charLimit * font + 33)] * 2 / 3 - 1);
      // A font with no counted offset keeps whatever averageOffsets already held.
      if (countWidth != 0) {
        averageOffsets[font] = (sumWidth / countWidth);
      }
    }

    updateLineHeight();

    String s = "text.txt";
    if (textFileName.length() != 0) {
      s = textFileName;
    }

    loadData(s);
    loaded = true;
  }

  private void loadData(String s) {
    // Resource layout: a little-endian 16-bit string count n, then n + 1 little-endian 16-bit
    // offsets, then the character bytes up to the last offset. For example, bytes 02 00 give two
    // strings and three offsets.
    InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString());
    System.gc();

    System.err.println(new StringBuffer().append("is is open. Heap:").append(Runtime.getRuntime().freeMemory()).toString());
    try
    {
      stringCount = resourceAsStream.read() & 0xFF;
      stringCount += (resourceAsStream.read() << 8);

      charOffsets = new int[stringCount + 1];
      lineWidths = null;
      lineWidths = new int[stringCount];
      blockHeights = null;
      blockHeights = new int[stringCount];

      for (int index = 0; index <= stringCount; index++)
      {
        int offset = (resourceAsStream.read() & 0xFF) + (resourceAsStream.read() << 8);
        charOffsets[index] = offset;
      }
      int totalLength = charOffsets[stringCount];

      // Two spare slots follow the data; each byte is stored as read, without masking.
      charData = new int[totalLength + 2];
      for (int pos = 0; pos < totalLength; pos++)
      {
        int read = resourceAsStream.read();
        charData[pos] = read;
        // a space before '?', '!' or ':' is marked so the line is not broken there
        if ((pos > 0) && ((read == 63) || (read == 33) || (read == 58)) && (charData[(pos - 1)] == 32))
        {
          charData[(pos - 1)] = 1;
        }
      }
      resourceAsStream.close();
    } catch (Exception e1) {
    }
    // Runs even after a read failure. currentFont is not reset between strings, so a font switch
    // in one string carries into the measurement of the next.
    for (int index = 0; index < stringCount; index++)
      measureLine(index);
  }

  /**
   * Code 170 takes an ASCII digit as the font number, so '0' (48) selects font 0 and '2' selects
   * font 2. Returning true tells the caller to skip the argument byte.
   */
  public static boolean handleCommand(int cmd, int arg)
  {
    switch (cmd) {
    case 170:
      currentFont = (arg - 48);
      updateLineHeight();
      return true;
    }
    return false;
  }

  /**
   * Drops CR bytes and ends a line at LF. Returns null for a null stream, or at end of stream when
   * nothing was read; a last line without LF is still returned.
   */
  public static String readLine(InputStream stream) throws Exception
  {
    StringBuffer buffer = new StringBuffer();

    if (stream != null)
    {
      while (true)
      {
        int read = stream.read();
        if (read < 0) {
          if (buffer.length() != 0) break;
          return null;
        }if (read == 13)
          continue;
        if (read == 10)
        {
          return buffer.toString();
        }
        buffer.append((char) read);
      }

      return buffer.toString();
    }
    return null;
  }

  /**
   * Draws string number -index with (x, y) as anchor. align 0, 1 and 2 put x at the left, centre
   * or right of each line, and vAlign does the same for y against blockHeights. A value other than
   * -999999 replaces each '^' with its decimal digits.
   */
  public static void drawText(Graphics graphics, int font, int x, int y, int align, int vAlign, int index, int value)
  {
    // A line's glyphs are buffered so its width is known before drawing; a line holds at most 256
    // glyphs.
    int[] glyphIds = new int[256];
    int[] glyphAdvances = new int[256];

    int count = 0;
    int width = 0;
    int flush = 0;

    int startX = x;
    int startY = y;
    int line = -index;

    currentFont = font;
    updateLineHeight();

    int baseY = y + (lineHeight >> 1);
    switch (vAlign) {
    case 1:
      baseY -= (blockHeights[line] >> 1);
      break;
    case 2:
      baseY -= blockHeights[line];
    }int len = charOffsets[(line + 1)] - charOffsets[line];

    // Single-line text without a number is drawn directly, aligned by the measured lineWidths.
    if ((blockHeights[line] == lineHeight) && (value == -999999))
    {
      int pos = -9999;
      len--;
      for (loopIndex = 0; loopIndex < len; loopIndex++) {
        int ch = charData[(charOffsets[line] + loopIndex)] & 0xFF;
        if (ch == 124) {
          break;
        }
        if ((loopIndex < len - 1) && 
          (handleCommand(ch, charData[(charOffsets[line] + loopIndex + 1)] & 0xFF)))
        {
          loopIndex++;
        }
        else
        {
          // The start is fixed at the first drawn glyph, after any leading font command, because
          // averageOffsets and lineHeight depend on the current font.
          if (pos == -9999) {
            pos = x - averageOffsets[currentFont];
            switch (align) {
            case 1:
              pos -= (lineWidths[line] >> 1);
              break;
            case 2:
              pos -= lineWidths[line];
            }

            baseY = y + (lineHeight >> 1);
            switch (vAlign) {
            case 1:
              baseY -= (blockHeights[line] >> 1);
              break;
            case 2:
              baseY -= blockHeights[line];
            }
          }

          int glyph = getGlyph(ch);
          fontImages.paint(graphics, glyph, pos, baseY);
          // The second layer is painted only over glyphs whose first layer has width.
          if (fontImages.getWidth(glyph) != 0) {
            fontImages.paint(graphics, glyph + charLimit, pos, baseY);
          }
          pos += lastAdvance;
        }
      }
      return;
    }
    String text = "";
    if (value != -999999)
      text = Integer.toString(value);
    int pos = -9999;

    for (charIndex = 0; charIndex < len; charIndex++)
    {
      int ch = charData[(charOffsets[line] + charIndex)] & 0xFF;

      if ((charIndex < len - 2) && 
        (handleCommand(ch, charData[(charOffsets[line] + charIndex + 1)] & 0xFF)))
      {
        charIndex++;
      }
      else
      {
        // If a zero follows the '|', len shrinks so the loop ends after this flush.
        if (ch == 124) {
          flush = 1;
          if (charData[(charOffsets[line] + charIndex + 1)] == 0)
            len = charIndex;
        }
        else if ((ch == 94) && (value != -999999)) {
          for (loopIndex = 0; loopIndex < text.length(); loopIndex++) {
            glyphIds[count] = getGlyph(text.charAt(loopIndex));
            glyphAdvances[count] = lastAdvance;
            width += lastAdvance;
            count++;
          }
        } else {
          glyphIds[count] = getGlyph(ch);
          glyphAdvances[count] = lastAdvance;
          width += lastAdvance;
          count++;
        }
        if (charIndex == len - 1) {
          flush = 1;
        }
        if (flush != 0) {
          // An empty line stops drawing, so any text after it is not shown.
          if (count <= 0) break;
          width--;

          // Each line is aligned by its own width; the single-line path uses lineWidths instead.
          int x2 = x - averageOffsets[currentFont];
          switch (align) {
          case 1:
            x2 -= (width >> 1);
            break;
          case 2:
            x2 -= width;
          }

          // Here pos is the vertical position; it is set at the first flush and grows by
          // lineHeight per line.
          if (pos == -9999) {
            pos = y + (lineHeight >> 1);
            switch (vAlign) {
            case 1:
              pos -= (blockHeights[line] >> 1);
              break;
            case 2:
              pos -= blockHeights[line];
            }
          }

          for (loopIndex = 0; loopIndex < count; loopIndex++) {
            int glyph = glyphIds[loopIndex];
            fontImages.paint(graphics, glyph, x2, pos);
            if (fontImages.getWidth(glyph) != 0) {
              fontImages.paint(graphics, glyph + charLimit, x2, pos);
            }
            x2 += glyphAdvances[loopIndex];
          }

          count = 0;
          pos += lineHeight;
          width = 0;
          flush = 0;
        }
      }
    }
  }

  /**
   * Keeps the widest '|'-separated line plus one in lineWidths, and stores lineHeight times the
   * count of '|' bytes (at least one) in blockHeights. "A|BC|" with advances of 5 gives widths 5
   * and 10, so lineWidths is 11 and the block is two lines high.
   */
  public static void measureLine(int line)
  {
    int lines = 0;
    int width = 0;
    lineWidths[line] = 0;
    int len = charOffsets[(line + 1)] - charOffsets[line];
    for (int i = 0; i < len; i++)
    {
      char ch = (char)(charData[(charOffsets[line] + i)] & 0xFF);
      // Called before the switch so that lastAdvance belongs to this byte in the default case.
      int glyph = getGlyph(ch);
      if (ch == 0) {
        break;
      }
      switch (ch) {
      case 170:
        i++;
        currentFont = ((charData[(charOffsets[line] + i)] & 0xFF) - 48);
        updateLineHeight();
        break;
      case 124:
        lines++;
        if (lineWidths[line] < width)
          lineWidths[line] = width;
        width = 0;
        break;
      case 94:
        // A number is estimated as three advances of '0' (glyph 16) in font 0, whatever the
        // current font.
        width += 3 * glyphSpacing[16];
        break;
      default:
        width += lastAdvance;
      }
    }
    if (lineWidths[line] < width) {
      lineWidths[line] = width;
    }
    lineWidths[line] += 1;

    if (lines == 0) {
      lines = 1;
    }
    blockHeights[line] = (lineHeight * lines);
  }
}
