/*
 * Loads sprite frame records and their source images from a packed .bin resource, and paints one
 * frame by clipping a whole source image to that frame's box. load parses a header whose layout
 * depends on an optional version byte and may fill Font's tables as it goes. It then reads
 * frameCount fixed-size records, and the constructor loads the images named in the header.
 * useAltViewport, set per command by DrawBuffer.render, makes paint use the whole screen instead
 * of the margined view.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private String[] imageNames;
    private byte[] frameData;
    private Image[] images;
    private int frameCount;
    private int stride;
    public static boolean useAltViewport;

    private void load(String s, boolean keepOffsets) {
        try {
            InputStream inputstream = getClass().getResourceAsStream(new StringBuffer().append("/").append(s).append(".bin").toString());
            if (inputstream == null)
                return;
            // Counts are little-endian 16-bit, low byte first and then the high byte shifted up by
            // 8: bytes 0x2C, 0x01 give 300.
            frameCount = inputstream.read() & 0xff;
            if (frameCount != 0) {
                frameCount |= inputstream.read() << 8;
                // This header holds only an image count; names are generated as objset0.png,
                // objset1.png and so on.
                imageNames = new String[inputstream.read()];
                for (int i = 0; i < imageNames.length; i++)
                    imageNames[i] = new StringBuffer().append("objset").append(i).append(".png").toString();
            } else {
                // a zero frame count marks the extended header with a version byte
                Game.dataVersion = inputstream.read() & 0xff;
                if (Game.dataVersion == 0 || Game.dataVersion == 1) {
                    frameCount = inputstream.read() & 0xff;
                    frameCount |= inputstream.read() << 8;
                    imageNames = new String[inputstream.read()];
                    for (int j = 0; j < imageNames.length; j++)
                        imageNames[j] = new StringBuffer().append("objset").append(j).append(".png").toString();
                    // Versions 0 and 1 read a font count byte and a 16-bit base per font, always
                    // with the 192-character limit.
                    int fontCount = inputstream.read();
                    Font.fontCount = fontCount;
                    System.err.println(new StringBuffer().append("number of fonts ").append(Font.fontCount).toString());
                    Font.charLimit = 192;
                    if (fontCount != 0) {
                        Font.fontBase = new int[Font.fontCount];
                        if (!keepOffsets)
                            Font.averageOffsets = new int[Font.fontCount];
                        for (int k = 0; k < fontCount; k++) {
                            Font.fontBase[k] = inputstream.read() & 0xff;
                            Font.fontBase[k] |= inputstream.read() << 8;
                        }

                    }
                } else
                if (Game.dataVersion == 2 || Game.dataVersion == 3) {
                    frameCount = inputstream.read() & 0xff;
                    frameCount |= inputstream.read() << 8;
                    imageNames = new String[inputstream.read()];
                    for (int j = 0; j < imageNames.length; j++) {
                        // Each name is a length byte followed by that many one-byte characters,
                        // stored with a leading slash that loadImages uses as is.
                        int nameLength = inputstream.read();
                        StringBuffer stringbuffer = new StringBuffer(nameLength);
                        for (int k = 0; k < nameLength; k++)
                            stringbuffer.append((char)inputstream.read());

                        imageNames[j] = new StringBuffer().append("/").append(stringbuffer.toString()).toString();
                        // Version 3 adds two bytes per name, which are read and dropped.
                        if (Game.dataVersion == 3) {
                            inputstream.read();
                            inputstream.read();
                        }
                    }

                    // high bit selects the larger character set
                    int fontInfo = inputstream.read();
                    if ((fontInfo & 0x80) != 0) {
                        Font.charLimit = 224;
                        fontInfo &= 0x7f;
                    } else {
                        Font.charLimit = 192;
                    }
                    Font.fontCount = fontInfo;
                    if (fontInfo != 0) {
                        Font.fontBase = new int[Font.fontCount];
                        // When keepOffsets is set the existing averageOffsets are kept rather than
                        // reallocated.
                        if (!keepOffsets)
                            Font.averageOffsets = new int[Font.fontCount];
                        for (int k = 0; k < fontInfo; k++) {
                            Font.fontBase[k] = inputstream.read() & 0xff;
                            Font.fontBase[k] |= inputstream.read() << 8;
                        }

                    }
                } else {
                    Font.fontBase = new int[1];
                }
            }
            // more than four images need an extra byte per frame for the image index
            if (imageNames.length <= 4)
                stride = 6;
            else
                stride = 7;
            // Frame i starts at byte i * stride. Bytes 0 and 1 are its position in its source
            // image, and 2 and 3 hold its width and height in the low 7 bits. Bytes 4 and 5 hold
            // its offsets in the low 7 bits with image index bits on top, and byte 6, if present,
            // holds the rest of the index.
            frameData = new byte[frameCount * stride];
            Viewport.readFully(inputstream, frameData, 0);
            inputstream.close();
        }
        catch(Exception ex) { }
    }

    public SpriteSheet(String s, boolean keepOffsets) {
        load(s, keepOffsets);
        images = new Image[imageNames.length];
        loadImages();
    }

    public void loadImages() {
        for(int i = 0; i < imageNames.length; i++) {
            String s;
            if(imageNames[i].charAt(0) == '/')
                s = imageNames[i];
            else
                s = new StringBuffer().append("/").append(imageNames[i]).toString();
            try {
                // Loaded images are kept and failures stay null, so a later call retries only the
                // missing ones.
                if(images[i] == null)
                    images[i] = Image.createImage(s);
            }
            catch(Exception ex) { }
        }
    }

    public int getOffsetX(int i) {
        // The left shift drops bit 7, and the cast and arithmetic right shift sign-extend bit 6,
        // giving a 7-bit signed value: 0xC5 gives -59. Once negated, x plus this is the frame's
        // left edge, as in paint.
        int j = (byte)(frameData[i * stride + 4] << 1) >> 1;
        return -j;
    }

    public int getOffsetY(int i) {
        int j = (byte)(frameData[i * stride + 5] << 1) >> 1;
        return -j;
    }

    public int getWidth(int i) {
        return frameData[i * stride + 2] & 0x7f;
    }

    public int getHeight(int i) {
        return frameData[i * stride + 3] & 0x7f;
    }

    public void paint(Graphics g, int frameIndex, int x, int y) {
        int clipRight = !useAltViewport ? Viewport.viewWidth : Viewport.screenWidth;
        int clipBottom = !useAltViewport ? Viewport.viewHeight : Viewport.screenHeight;
        int off = frameIndex * stride;
        byte flagByteW = frameData[off + 2];
        byte flagByteH = frameData[off + 3];
        int frameW = flagByteW & 0x7f;
        int frameH = flagByteH & 0x7f;
        // The 7-bit width cannot be negative, so this skips only zero-width frames.
        if(frameW <= 0) return;
        int drawW = frameW;
        int drawH = frameH;
        byte rawOffX = frameData[off + 4];
        byte rawOffY = frameData[off + 5];
        // the high bits of the offset bytes select the source image
        int offX = rawOffX >>> 7 & 0x1;
        int offY = rawOffY >>> 6 & 0x2;
        // Byte 6 is shifted past the two low bits, so index = byte6*4 + bits.
        int imageIndex = offX | offY;
        if(stride == 7) {
            imageIndex |= frameData[off + 6] << 2;
        }
        int offsetX = (byte)(rawOffX << 1) >> 1;
        int offsetY = (byte)(rawOffY << 1) >> 1;
        int drawX = x - offsetX;
        int drawY = y - offsetY;
        int clipX = drawX;
        int clipY = drawY;
        // The left and top trims shrink the size by the part off-screen: x 5 with offset 10 and
        // width 20 gives drawX -5, clipX 0 and drawW 15.
        if(clipX < 0) {
            drawW += clipX;
            clipX = 0;
        }
        if(clipY < 0) {
            drawH += clipY;
            clipY = 0;
        }
        if(clipY + drawH > clipBottom)
            drawH = clipBottom - clipY;
        if(clipX + drawW > clipRight)
            drawW = clipRight - clipX;
        // Only the view path is shifted by the margins; the full-screen path uses raw screen
        // coordinates.
        if(!useAltViewport) {
            drawX += Viewport.marginLeft;
            drawY += Viewport.marginTop;
            clipX += Viewport.marginLeft;
            clipY += Viewport.marginTop;
        }
        g.setClip(clipX, clipY, drawW, drawH);
        int halfW = frameData[off] & 0xff;
        int halfH = frameData[off + 1] & 0xff;
        // The whole source image is drawn shifted back by the frame's position in it, and the clip
        // leaves only the frame showing.
        g.drawImage(images[imageIndex], drawX - halfW, drawY - halfH, 0);
    }

}
