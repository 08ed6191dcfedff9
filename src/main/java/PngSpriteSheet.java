/*
 * Holds sprite-sheet tables (frame sizes, part layouts, animation records, palettes) and draws
 * frames from them with the MIDP Graphics API. Flag 0x1000000 makes encodePng build an
 * indexed-colour PNG per frame, palette and flip slot from decodeBuffer pixels, with the decoded
 * Image cached in frameImages. Flag 0x20000000 instead draws one image per palette, cropped by
 * clipping. drawFrameGroup draws each part of a group through drawFramePart, which positions and
 * flips the part and then calls drawFrame. encodePng, writeInt and crc32 share the static
 * writeOffset cursor and CRC table, so one PNG is built at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PngSpriteSheet
{
  /**
   * Bit flags read throughout: 0x400 selects 6-byte part records, 0x800 8-bit part counts, 0x80000
   * 8-bit animation frame counts, 0x1000000 per-frame PNG images and 0x20000000 one clipped image
   * per palette.
   */
  int flags;
  public int spare;
  public int frameCount;
  byte[] originX;
  byte[] originY;
  /**
   * Read unsigned, so 0..255; a zero width or height makes drawFrame draw nothing and encodePng
   * return null.
   */
  byte[] frameWidths;
  byte[] frameHeights;
  byte[] partCounts8;
  short[] partCounts16;
  /**
   * First positionData record of each frame group; a group's parts are consecutive records from
   * there.
   */
  short[] frameStarts;
  byte[] frameTable;
  byte[] frameExtra;
  int sequenceLength;
  byte[] positionData;
  public byte[] animFrameCounts8;
  public short[] animFrameCounts16;
  /**
   * Index of each animation's first 5-byte record in frameAttributes.
   */
  public short[] frameOffsets;
  int lastTileIndex;
  public byte[] frameAttributes;
  /**
   * Per-palette alpha bytes, one per palette entry, copied into the tRNS chunk by encodePng.
   */
  byte[][] transparencyData;
  public int paletteCount;
  /**
   * Per-palette RGB triples copied into the PLTE chunk; the array length fixes both the palette
   * and alpha sizes in encodePng.
   */
  byte[][] paletteData;
  /**
   * Palette that drawFrame uses both to look up cached images and to encode missing ones.
   */
  public int currentPalette;
  int trailerSize;
  /**
   * Palette and alpha bytes for the 0x20000000 mode, one block per palette placed back to back, as
   * createFrames reads them.
   */
  byte[] rawFrameBlob;
  short pixelFormat;
  /**
   * Packed pixels read by encodePng from pixelOffsets[frame]; in the 0x20000000 mode it also holds
   * the whole image file that createFrames decodes.
   */
  byte[] decodeBuffer;
  /**
   * Start of each frame's pixels in decodeBuffer, read as unsigned 16-bit, so offsets reach 65535
   * at most.
   */
  short[] pixelOffsets;
  /**
   * Indexed [palette][frame * 4 + slot], where slot 0..3 means no flip, horizontal, vertical or
   * both; in the 0x20000000 mode [palette][0] is the palette's single image.
   */
  public Image[][] frameImages;
  boolean loaded;
  static int instanceCount;
  static int textHeight;
  private int cachedFrameIndex = -1;
  private static byte[] pngSignature;
  private static byte[] ihdrChunk;
  private static byte[] idatHeader;
  private static byte[] iendChunk;
  private static int chunkLength;
  /**
   * Write cursor into the PNG being built; encodePng sets it and writeInt advances it.
   */
  private static int writeOffset;
  private static int[] crc32Table;
  static byte[] charMap;
  /**
   * When true, createFrames also pre-builds the horizontally flipped slot 1 of each frame.
   */
  static boolean useAltFrames;

  static {
      PngSpriteSheet.useAltFrames = false;
      PngSpriteSheet.pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
      PngSpriteSheet.ihdrChunk = new byte[] { 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
      PngSpriteSheet.idatHeader = new byte[] { 73, 68, 65, 84, 120, -100, 1 };
      PngSpriteSheet.iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
      PngSpriteSheet.chunkLength = 0;
      PngSpriteSheet.writeOffset = 0;
  }
  
  public PngSpriteSheet() {
      this.spare = 0;
  }
  
  public final void createFrames(int palette, final int firstFrame, final int lastFrame) {
      // With no frames nothing is allocated or built.
      if (this.frameCount == 0) {
          return;
      }
      final int last = this.frameCount - 1;
      if (this.frameImages == null) {
          this.frameImages = new Image[this.paletteCount][];
      }
      if (this.frameImages[palette] == null) {
          // Four slots per frame, one for each flip combination drawFrame can ask for.
          this.frameImages[palette] = new Image[this.frameCount << 2];
      }
      if ((this.flags & 0x1000000) != 0x0) {
          // Saved and restored so the caller's current palette is unchanged after pre-building.
          final int savedPalette = this.currentPalette;
          this.currentPalette = palette;
          for (int i = 0; i <= last; ++i) {
              final int width = this.frameWidths[i] & 0xFF;
              final int height = this.frameHeights[i] & 0xFF;
              // Zero-sized frames are skipped and keep null slots.
              if (width > 0 && height > 0) {
                  byte[] png = this.encodePng(palette, i, 0);
                  this.frameImages[palette][i << 2] = Image.createImage(png, 0, png.length);
                  if (PngSpriteSheet.useAltFrames) {
                      png = this.encodePng(palette, i, 1);
                      this.frameImages[palette][(i << 2) + 1] = Image.createImage(png, 0, png.length);
                  }
              }
          }
          this.currentPalette = savedPalette;
      }
      if ((this.flags & 0x20000000) != 0x0) {
          try {
              if (this.frameImages[palette] == null) {
                  this.frameImages[palette] = new Image[1];
              }
              // Each palette occupies paletteSize + alphaSize bytes of rawFrameBlob. With trailerSize 16
              // that is 52 + 20 = 72 bytes, so palette 2 starts at byte 144.
              final int paletteSize = this.trailerSize * 3 + 4;
              final int alphaSize = this.trailerSize + 4;
              System.arraycopy(this.rawFrameBlob, palette * (paletteSize + alphaSize), this.decodeBuffer, 41, paletteSize);
              System.arraycopy(this.rawFrameBlob, palette * (paletteSize + alphaSize) + paletteSize, this.decodeBuffer, 41 + paletteSize + 8, alphaSize);
              // Decodes the whole decodeBuffer, which must therefore already hold a complete image
              // file, with this palette's colours and alpha patched in at offsets 41 and 41 +
              // paletteSize + 8.
              this.frameImages[palette][0] = Image.createImage(this.decodeBuffer, 0, this.decodeBuffer.length);
          }
          catch (Exception ex) {
              // Errors are printed and swallowed, so slot 0 of this palette may stay null.
              ex.printStackTrace();
          }
      }
  }
  
  public final int getFrameDuration(final int anim, final int frame) {
      // frameAttributes holds 5-byte records, and frameOffsets[anim] is the first record of anim.
      // For example, frameOffsets[anim] = 3 and frame = 2 read byte 26.
      return this.frameAttributes[(this.frameOffsets[anim] + frame) * 5 + 1] & 0xFF;
  }
  
  public final int getFrameCount(final int anim) {
      // Flag 0x80000 selects the 8-bit or the 16-bit count table; both are read unsigned.
      if ((this.flags & 0x80000) != 0x0) {
          return this.animFrameCounts8[anim] & 0xFF;
      }
      return this.animFrameCounts16[anim] & 0xFFFF;
  }
  
  public final void drawFrameGroup(final Graphics graphics, final int group, final int x, final int y, final int flip, final int offsetX, final int offsetY) {
      // With flag 0x800 the part count is an 8-bit value from partCounts8, otherwise a 16-bit value
      // from partCounts16.
      final int partCount = (this.flags & 0x800) != 0x0 ? (this.partCounts8[group] & 0xFF) : (this.partCounts16[group] & 0xFFFF);
      // Parts are drawn in record order, so later parts paint over earlier ones.
      for (int i = 0; i < partCount; ++i) {
          this.drawFramePart(graphics, group, i, x, y, flip);
      }
  }
  
  /**
   * positionData records are 6 bytes with 16-bit little-endian signed offsets when flag 0x400 is
   * set, otherwise 4 bytes with signed byte offsets. Byte 0 is the frame index and the last byte
   * holds the part's flip bits. Bit 0 of flip mirrors horizontally and bit 1 vertically.
   */
  public final void drawFramePart(final Graphics graphics, final int group, final int part, int x, int y, final int flip) {
      int record;
      int partFlags;
      int frame;
      if ((this.flags & 0x400) != 0x0) {
          record = (this.frameStarts[group] + part) * 6;
          partFlags = (this.positionData[record + 5] & 0xFF);
      }
      else {
          // Addition binds tighter than the shift, so this is (frameStarts[group] + part) * 4.
          record = (this.frameStarts[group] + part << 2);
          partFlags = (this.positionData[record + 3] & 0xFF);
      }
      frame = (this.positionData[record] & 0xFF);
      if ((this.flags & 0x400) != 0x0) {
          if ((flip & 0x1) != 0x0) {
              // The cast to short makes the little-endian pair signed: bytes 0xF6 0xFF give -10.
              x -= (short)((this.positionData[record + 1] & 0xFF) + ((this.positionData[record + 2] & 0xFF) << 8));
          }
          else {
              x += (short)((this.positionData[record + 1] & 0xFF) + ((this.positionData[record + 2] & 0xFF) << 8));
          }
          if ((flip & 0x2) != 0x0) {
              y -= (short)((this.positionData[record + 3] & 0xFF) + ((this.positionData[record + 4] & 0xFF) << 8));
          }
          else {
              y += (short)((this.positionData[record + 3] & 0xFF) + ((this.positionData[record + 4] & 0xFF) << 8));
          }
      }
      else {
          if ((flip & 0x1) != 0x0) {
              // Byte offsets are already signed, so they range over -128..127.
              x -= this.positionData[record + 1];
          }
          else {
              x += this.positionData[record + 1];
          }
          if ((flip & 0x2) != 0x0) {
              y -= this.positionData[record + 2];
          }
          else {
              y += this.positionData[record + 2];
          }
      }
      // Negating the offset and then subtracting the width mirrors the part about x: with offset
      // 10, width 8 and x 100 the part covers 110..117 unflipped and 82..89 flipped.
      if ((flip & 0x1) != 0x0) {
          x -= (this.frameWidths[frame] & 0xFF);
      }
      if ((flip & 0x2) != 0x0) {
          y -= (this.frameHeights[frame] & 0xFF);
      }
      // The part's own low four flip bits are XORed with the caller's, so a part stored flipped
      // comes out unflipped when the whole group is flipped the same way.
      this.drawFrame(graphics, frame, x, y, flip ^ (partFlags & 0xF));
  }
  
  public final void drawFrame(Graphics graphics, int frame, final int x, final int y, final int flip) {
      if (this.cachedFrameIndex >= 0) {
          frame = ((int[]) null)[frame];
      }
      final int width = this.frameWidths[frame] & 0xFF;
      final int height = this.frameHeights[frame] & 0xFF;
      // Zero-size frames draw nothing in either mode.
      if (width <= 0 || height <= 0) {
          return;
      }
      if ((this.flags & 0x1000000) != 0x0) {
          int flipBits;
          // Flip 1, 2 or 3 becomes bit 1, 2 or 4 through 1 << (flip - 1) and then slot 1, 2 or 3.
          // Flip 4 or more gives a higher bit that matches no test and falls to slot 0, drawn
          // unflipped.
          if (flip == 0) {
              flipBits = 0;
          }
          else {
              flipBits = 1 << flip - 1;
          }
          int slot;
          if (((flipBits & 0x4) != 0x0)) {
              slot = 3;
          }
          else if ((flipBits & 0x1) != 0x0) {
              slot = 1;
          }
          else if ((flipBits & 0x2) != 0x0) {
              slot = 2;
          }
          else {
              slot = 0;
          }
          Image image = null;
          if (this.frameImages != null && this.frameImages[this.currentPalette] != null) {
              image = this.frameImages[this.currentPalette][(frame << 2) + slot];
          }
          // A missing image is encoded with the current palette, stored in its slot and reused on
          // later draws; a null from encodePng skips drawing.
          if (image == null) {
              final byte[] png;
              if ((png = this.encodePng(this.currentPalette, frame, slot)) == null) {
                  return;
              }
              if (this.frameImages == null) {
                  this.frameImages = new Image[this.paletteCount][];
              }
              if (this.frameImages[this.currentPalette] == null) {
                  this.frameImages[this.currentPalette] = new Image[this.frameCount << 2];
              }
              this.frameImages[this.currentPalette][(frame << 2) + slot] = Image.createImage(png, 0, png.length);
              image = this.frameImages[this.currentPalette][(frame << 2) + slot];
          }
          // Anchor 0 puts the image's top-left corner at x, y.
          graphics.drawImage(image, x, y, 0);
      }
      // In this mode each palette is a single image, cropped through a clip rectangle and
      // shifted by the frame origin. Flip bits are not applied here. The previous clip is restored
      // so the caller's clip is unchanged.
      if ((this.flags & 0x20000000) != 0x0) {
          if (this.frameImages == null || this.frameImages[this.currentPalette] == null) {
              // With this flag set, createFrames fills slot 0 of the current palette's row.
              this.createFrames(this.currentPalette, 0, -1);
          }
          final Image paletteImage = this.frameImages[this.currentPalette][0];
          final int clipX = graphics.getClipX();
          final int clipY = graphics.getClipY();
          final int clipWidth = graphics.getClipWidth();
          final int clipHeight = graphics.getClipHeight();
          // clipRect intersects with the current clip, so only the frame's width by height box,
          // within the caller's clip, is painted.
          graphics.clipRect(x, y, width, height);
          // Shifting the palette image back by the frame's origin puts that region of it at x, y.
          graphics.drawImage(paletteImage, x - (this.originX[frame] & 0xFF), y - (this.originY[frame] & 0xFF), 0);
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
  }
  
  public final int getSubFrameType(final int anim, final int frame) {
      try {
          // Byte 0 of the frame's 5-byte record; any exception, such as an index past the table,
          // is printed and 1 is returned.
          return this.frameAttributes[(this.frameOffsets[anim] + frame) * 5] & 0xFF;
      }
      catch (Exception ex) {
          System.out.println(ex.toString());
          return 1;
      }
  }
  
  public final int getSubFrameValue(final int anim, final int frame, final int index) {
      try {
          // Unlike the other readers this returns the byte signed; index 1 is the duration that
          // getFrameDuration reads unsigned, and an index above 4 reads into the next record.
          return this.frameAttributes[(this.frameOffsets[anim] + frame) * 5 + index];
      }
      catch (Exception ex) {
          System.out.println(ex.toString());
          return 1;
      }
  }
  
  // Builds an indexed-colour PNG for one frame in memory; flip selects horizontal (1), vertical (2) or both (3) flips.
  private byte[] encodePng(final int palette, final int frame, final int flip) {
      final int width = this.frameWidths[frame] & 0xFF;
      final int height = this.frameHeights[frame] & 0xFF;
      if (width <= 0 || height <= 0) {
          return null;
      }
      // raw scanline bytes, each row prefixed by a filter byte
      final int scanlineBytes = (width + 1) * height;
      // The CRC below covers scanlineBytes + 15 bytes from the start of idatHeader, so these 11
      // bytes are the data in that span outside the scanlines and the chunk type.
      final int idatSize = scanlineBytes + 11;
      final int paletteSize = this.paletteData[palette].length;
      // One alpha byte per three-byte palette entry: 48 palette bytes give 16 alpha bytes.
      final int alphaSize = paletteSize / 3;
      // Total size: signature and header chunk (45, counting the next chunk's 12 bytes of
      // overhead), then each chunk's data plus 12. For a 16x16 frame with 16 colours: scanlineBytes
      // = 272, idatSize = 283, giving 45+48+12+16+12+283+12 = 428 bytes.
      final byte[] png = new byte[PngSpriteSheet.chunkLength = 45 + paletteSize + 12 + alphaSize + 12 + idatSize + 12];
      System.arraycopy(PngSpriteSheet.pngSignature, 0, png, 0, 8);
      System.arraycopy(PngSpriteSheet.ihdrChunk, 0, png, 8, PngSpriteSheet.ihdrChunk.length);
      // Sizes come from byte arrays, so only the last byte of each big-endian width and height
      // field is set.
      png[19] = (byte)width;
      png[23] = (byte)height;
      // 29 is the end of the signature and header template (8 + 21 bytes), so the CRC covers the
      // 17 bytes from offset 12.
      PngSpriteSheet.writeOffset = 29;
      writeInt(png, crc32(png, 12, PngSpriteSheet.writeOffset - 12));
      // Every chunk is written the same way at writeOffset: length, type, data, then a CRC over
      // type and data.
      writeInt(png, paletteSize);
      png[PngSpriteSheet.writeOffset++] = 'P';
      png[PngSpriteSheet.writeOffset++] = 'L';
      png[PngSpriteSheet.writeOffset++] = 'T';
      png[PngSpriteSheet.writeOffset++] = 'E';
      System.arraycopy(this.paletteData[palette], 0, png, PngSpriteSheet.writeOffset, paletteSize);
      PngSpriteSheet.writeOffset += paletteSize;
      writeInt(png, crc32(png, PngSpriteSheet.writeOffset - paletteSize - 4, paletteSize + 4));
      writeInt(png, alphaSize);
      png[PngSpriteSheet.writeOffset++] = 't';
      png[PngSpriteSheet.writeOffset++] = 'R';
      png[PngSpriteSheet.writeOffset++] = 'N';
      png[PngSpriteSheet.writeOffset++] = 'S';
      System.arraycopy(this.transparencyData[palette], 0, png, PngSpriteSheet.writeOffset, alphaSize);
      PngSpriteSheet.writeOffset += alphaSize;
      writeInt(png, crc32(png, PngSpriteSheet.writeOffset - alphaSize - 4, alphaSize + 4));
      writeInt(png, idatSize);
      System.arraycopy(PngSpriteSheet.idatHeader, 0, png, PngSpriteSheet.writeOffset, PngSpriteSheet.idatHeader.length);
      PngSpriteSheet.writeOffset += PngSpriteSheet.idatHeader.length;
      // stored deflate block length and its complement
      png[PngSpriteSheet.writeOffset++] = (byte)scanlineBytes;
      // Lengths go least significant byte first; with sizes up to 255, scanlineBytes is at most
      // 256 * 255 = 65280, which fits in 16 bits.
      png[PngSpriteSheet.writeOffset++] = (byte)(scanlineBytes >> 8);
      png[PngSpriteSheet.writeOffset++] = (byte)(~scanlineBytes);
      png[PngSpriteSheet.writeOffset++] = (byte)(~scanlineBytes >> 8);
      byte[] pixels = null;
      // Pixels are expanded to one palette index per byte according to pixelFormat.
      if (this.decodeBuffer != null && this.pixelOffsets != null) {
          // The packed formats fill whole bytes, so up to 7 pixels past the frame are written.
          pixels = new byte[width * height + 7];
          final byte[] decodeBuffer = this.decodeBuffer;
          int src = this.pixelOffsets[frame] & 0xFFFF;
          int dst = 0;
          final int pixelCount = width * height;
          // A format matching none of the branches leaves every pixel as index 0. Here a byte
          // above 127 starts a run, so 0x83 followed by 5 writes index 5 three times, and smaller
          // bytes are single literal pixels.
          if (this.pixelFormat == 10225) {
              while (dst < pixelCount) {
                  int code;
                  if ((code = (decodeBuffer[src++] & 0xFF)) > 127) {
                      final int value = decodeBuffer[src++] & 0xFF;
                      for (int run = code - 128; run-- > 0; ++dst) {
                          pixels[dst] = (byte)value;
                      }
                  }
                  else {
                      pixels[dst++] = (byte)code;
                  }
              }
          }
          else if (this.pixelFormat == 5632) {
              // Two pixels per byte, high nibble first; a 3x3 frame reads 5 bytes and writes 10
              // pixels, the last one into the slack.
              while (dst < pixelCount) {
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 4 & 0xF);
                  pixels[dst++] = (byte)(decodeBuffer[src] & 0xF);
                  ++src;
              }
          }
          else if (this.pixelFormat == 1024) {
              // Four 2-bit pixels per byte, most significant pair first.
              while (dst < pixelCount) {
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 6 & 0x3);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 4 & 0x3);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 2 & 0x3);
                  pixels[dst++] = (byte)(decodeBuffer[src] & 0x3);
                  ++src;
              }
          }
          else if (this.pixelFormat == 512) {
              // Eight 1-bit pixels per byte, most significant bit first.
              while (dst < pixelCount) {
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 7 & 0x1);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 6 & 0x1);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 5 & 0x1);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 4 & 0x1);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 3 & 0x1);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 2 & 0x1);
                  pixels[dst++] = (byte)(decodeBuffer[src] >> 1 & 0x1);
                  pixels[dst++] = (byte)(decodeBuffer[src] & 0x1);
                  ++src;
              }
          }
          else if (this.pixelFormat == 22018) {
              // Already one index per byte, so bytes are copied as they are.
              while (dst < pixelCount) {
                  pixels[dst++] = decodeBuffer[src++];
              }
          }
          else if (this.pixelFormat == 22258) {
              // The reverse of the first run format: a byte above 127 is followed by code - 128
              // literal bytes, while a smaller byte repeats the next byte that many times, so 0x03
              // 0x07 gives three 7s.
              while (dst < pixelCount) {
                  int code = decodeBuffer[src++] & 0xFF;
                  if (code > 127) {
                      for (code -= 128; code-- > 0; ++dst) {
                          pixels[dst] = decodeBuffer[src++];
                      }
                  }
                  else {
                      final int value = decodeBuffer[src++] & 0xFF;
                      for (int run = code; run-- > 0; ++dst) {
                          pixels[dst] = (byte)value;
                      }
                  }
              }
          }
      }
      // Without decodeBuffer or pixelOffsets there are no pixels, and no image is produced.
      if (pixels == null) {
          return null;
      }
      // Rows are written from writeOffset without advancing it, so the flip passes below can
      // address them relative to it.
      int pos = PngSpriteSheet.writeOffset;
      for (int row = 0; row < height; ++row) {
          // Filter byte 0 stores the row unfiltered, so the pixel bytes appear verbatim.
          png[pos++] = 0;
          System.arraycopy(pixels, row * width, png, pos, width);
          pos += width;
      }
      if (flip == 1 || flip == 3) {
          for (int row = 0; row < height; ++row) {
              // Swaps mirrored columns within each row; with width 5, columns 0 and 1 trade places
              // with 4 and 3, and column 2 stays.
              for (int x = 0; x < width / 2; ++x) {
                  // Rows are width+1 bytes apart, and the leading 1 skips each row's filter byte.
                  final byte swap = png[1 + PngSpriteSheet.writeOffset + x + row * (width + 1)];
                  png[1 + PngSpriteSheet.writeOffset + x + row * (width + 1)] = png[1 + PngSpriteSheet.writeOffset + width - 1 - x + row * (width + 1)];
                  png[1 + PngSpriteSheet.writeOffset + width - 1 - x + row * (width + 1)] = swap;
              }
          }
      }
      if (flip == 2 || flip == 3) {
          // Swaps mirrored rows one column at a time; the filter bytes are never touched and stay
          // 0.
          for (int x = 0; x < width; ++x) {
              for (int row = 0; row < height / 2; ++row) {
                  final byte swap = png[1 + PngSpriteSheet.writeOffset + x + row * (width + 1)];
                  png[1 + PngSpriteSheet.writeOffset + x + row * (width + 1)] = png[1 + PngSpriteSheet.writeOffset + x + (height - 1 - row) * (width + 1)];
                  png[1 + PngSpriteSheet.writeOffset + x + (height - 1 - row) * (width + 1)] = swap;
              }
          }
      }
      // Moves past the scanlines so the checksum is written right after them.
      PngSpriteSheet.writeOffset += (width + 1) * height;
      // Adler-32 checksum of the uncompressed scanlines
      long sum = 1L;
      long sumOfSums = 0L;
      int remaining = scanlineBytes;
      pos = PngSpriteSheet.writeOffset - scanlineBytes;
      while (remaining-- > 0) {
          sum += (png[pos++] & 0xFF);
          sumOfSums += sum;
          // Reducing modulo 65521 after every byte keeps both sums below 65521.
          sum %= 65521L;
          sumOfSums %= 65521L;
      }
      // sumOfSums forms the high 16 bits and sum the low 16, written big-endian.
      writeInt(png, (int)(sumOfSums << 16 | sum));
      // Covers the IDAT type plus its scanlineBytes+11 data bytes, which has just been written.
      writeInt(png, crc32(png, PngSpriteSheet.writeOffset - (scanlineBytes + 15), scanlineBytes + 15));
      // The 12-byte end chunk brings writeOffset exactly to png.length, 428 in the 16x16 example.
      System.arraycopy(PngSpriteSheet.iendChunk, 0, png, PngSpriteSheet.writeOffset, PngSpriteSheet.iendChunk.length);
      PngSpriteSheet.writeOffset += PngSpriteSheet.iendChunk.length;
      return png;
  }
  
  /**
   * CRC-32 as used by PNG chunks, with the reflected polynomial 0xEDB88320 and a register that
   * starts at all ones and is complemented at the end.
   */
  private static int crc32(final byte[] data, final int offset, final int length) {
      int crc = -1;
      // The 256-entry table is built on the first call and shared by all later calls.
      if (PngSpriteSheet.crc32Table == null) {
          PngSpriteSheet.crc32Table = new int[256];
          for (int i = 0; i < 256; ++i) {
              int j = i;
              for (int k = 0; k < 8; ++k) {
                  if ((j & 0x1) == 0x1) {
                      j = (0xEDB88320 ^ j >>> 1);
                  }
                  else {
                      j >>>= 1;
                  }
              }
              PngSpriteSheet.crc32Table[i] = j;
          }
      }
      for (int i = offset; i < length + offset; ++i) {
          // data[i] is sign-extended, but the & 0xFF after the XOR keeps only the low byte, so the
          // table index stays in 0..255.
          crc = (PngSpriteSheet.crc32Table[(crc ^ data[i]) & 0xFF] ^ crc >>> 8);
      }
      return ~crc;
  }
  
  /**
   * Writes value big-endian at writeOffset and advances it by 4, as PNG lengths and CRCs require.
   */
  private static void writeInt(final byte[] buffer, final int value) {
      buffer[PngSpriteSheet.writeOffset++] = (byte)(value >> 24);
      buffer[PngSpriteSheet.writeOffset++] = (byte)(value >> 16);
      buffer[PngSpriteSheet.writeOffset++] = (byte)(value >> 8);
      buffer[PngSpriteSheet.writeOffset++] = (byte)value;
  }
}
