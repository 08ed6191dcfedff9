import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frames kept as packed bytes and turned into lcdui Images on demand by writing a PNG byte
 * stream in memory. writeOffset and chunkLength are static and shared by every instance, so only
 * one encodePng may run at a time.
 */
final class PngSpriteSheet
{
  int flags;
  public int spare;
  public int frameCount;
  byte[] originX;
  byte[] originY;
  byte[] frameWidths;
  byte[] frameHeights;
  byte[] rowCounts;
  short[] cellCounts;
  short[] frameStarts;
  byte[] frameTable;
  byte[] frameExtra;
  int sequenceLength;
  byte[] positionData;
  public byte[] tileIndices8;
  public short[] tileIndices16;
  public short[] frameOffsets;
  int lastTileIndex;
  public byte[] frameAttributes;
  byte[][] transparencyData;
  public int frameGroupCount;
  byte[][] paletteData;
  public int currentFrameGroup;
  int trailerSize;
  byte[] rawFrameBlob;
  short pixelFormat;
  byte[] decodeBuffer;
  short[] rowOffsets;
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
  private static int writeOffset;
  private static int[] crc32Table;
  static byte[] scratchBuffer;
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
  
  /**
   * Each frame owns four consecutive slots in frameImages[group]: frame*4 plus a flip index (0
   * none, 1 horizontal, 2 vertical, 3 both). For example, frame 5 flipped vertically lives at slot
   * 22. Only slots 0 and 1 are filled here; drawFrame builds the rest on first use.
   */
  public final void createFrames(int mFrame, final int selectedFrame, final int n) {
      if (this.frameCount == 0) {
          return;
      }
      final int frameCount = this.frameCount - 1;
      if (this.frameImages == null) {
          this.frameImages = new Image[this.frameGroupCount][];
      }
      if (this.frameImages[mFrame] == null) {
          this.frameImages[mFrame] = new Image[this.frameCount << 2];
      }
      if ((this.flags & 0x1000000) != 0x0) {
          // Saved and restored so the caller's current group is unchanged after pre-building.
          final int currentFrameGroup = this.currentFrameGroup;
          this.currentFrameGroup = mFrame;
          for (int i = 0; i <= frameCount; ++i) {
              final int n2 = this.frameWidths[i] & 0xFF;
              final int n3 = this.frameHeights[i] & 0xFF;
              // Zero-sized frames get no image, since encodePng returns null for them.
              if (n2 > 0 && n3 > 0) {
                  byte[] array = this.encodePng(mFrame, i, 0);
                  this.frameImages[mFrame][i << 2] = Image.createImage(array, 0, array.length);
                  if (PngSpriteSheet.useAltFrames) {
                      array = this.encodePng(mFrame, i, 1);
                      this.frameImages[mFrame][(i << 2) + 1] = Image.createImage(array, 0, array.length);
                  }
              }
          }
          this.currentFrameGroup = currentFrameGroup;
      }
      if ((this.flags & 0x20000000) != 0x0) {
          try {
              if (this.frameImages[mFrame] == null) {
                  this.frameImages[mFrame] = new Image[1];
              }
              // Each group occupies n4 + n5 bytes of rawFrameBlob. With trailerSize 16 that is 52
              // + 20 = 72 bytes, so group 2 starts at byte 144.
              final int n4 = this.trailerSize * 3 + 4;
              final int n5 = this.trailerSize + 4;
              System.arraycopy(this.rawFrameBlob, mFrame * (n4 + n5), this.decodeBuffer, 41, n4);
              System.arraycopy(this.rawFrameBlob, mFrame * (n4 + n5) + n4, this.decodeBuffer, 41 + n4 + 8, n5);
              this.frameImages[mFrame][0] = Image.createImage(this.decodeBuffer, 0, this.decodeBuffer.length);
          }
          catch (Exception ex) {
              // Errors are printed and swallowed, so slot 0 of this group may stay null.
              ex.printStackTrace();
          }
      }
  }
  
  public final int getSubFrameOffset(final int n, final int n2) {
      // frameAttributes holds 5-byte records, and frameOffsets[n] is the first record of frame n.
      // For example, frameOffsets[n] = 3 and n2 = 2 read byte 26.
      return this.frameAttributes[(this.frameOffsets[n] + n2) * 5 + 1] & 0xFF;
  }
  
  public final int getTileIndex(final int n) {
      // Flag 0x80000 selects the 8-bit or the 16-bit index table; both are read unsigned.
      if ((this.flags & 0x80000) != 0x0) {
          return this.tileIndices8[n] & 0xFF;
      }
      return this.tileIndices16[n] & 0xFFFF;
  }
  
  public final void drawFrameGroup(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
      final PngSpriteSheet pngSpriteSheet = this;
      // With flag 0x800 the part count is an 8-bit value from rowCounts, otherwise a 16-bit value
      // from cellCounts.
      final int n7 = (pngSpriteSheet.flags & 0x800) != 0x0 ? (pngSpriteSheet.rowCounts[n] & 0xFF) : (pngSpriteSheet.cellCounts[n] & 0xFFFF);
      for (int i = 0; i < n7; ++i) {
          this.drawFramePart(graphics, n, i, n2, n3, n4);
      }
  }
  
  /**
   * positionData records are 6 bytes with 16-bit little-endian signed offsets when flag 0x400 is
   * set, otherwise 4 bytes with signed byte offsets. Byte 0 is the frame index and the last byte
   * holds the part's flip bits. Bit 0 of n5 mirrors horizontally and bit 1 vertically.
   */
  public final void drawFramePart(final Graphics graphics, final int n, final int n2, int n3, int n4, final int n5) {
      int n6;
      int n7;
      int n8;
      if ((this.flags & 0x400) != 0x0) {
          n6 = (this.frameStarts[n] + n2) * 6;
          n7 = (this.positionData[n6 + 5] & 0xFF);
      }
      else {
          n6 = (this.frameStarts[n] + n2 << 2);
          n7 = (this.positionData[n6 + 3] & 0xFF);
      }
      n8 = (this.positionData[n6] & 0xFF);
      if ((this.flags & 0x400) != 0x0) {
          if ((n5 & 0x1) != 0x0) {
              // The short cast restores the sign: bytes 0xF6, 0xFF give -10.
              n3 -= (short)((this.positionData[n6 + 1] & 0xFF) + ((this.positionData[n6 + 2] & 0xFF) << 8));
          }
          else {
              n3 += (short)((this.positionData[n6 + 1] & 0xFF) + ((this.positionData[n6 + 2] & 0xFF) << 8));
          }
          if ((n5 & 0x2) != 0x0) {
              n4 -= (short)((this.positionData[n6 + 3] & 0xFF) + ((this.positionData[n6 + 4] & 0xFF) << 8));
          }
          else {
              n4 += (short)((this.positionData[n6 + 3] & 0xFF) + ((this.positionData[n6 + 4] & 0xFF) << 8));
          }
      }
      else {
          if ((n5 & 0x1) != 0x0) {
              // Java bytes are signed, so these offsets range from -128 to 127.
              n3 -= this.positionData[n6 + 1];
          }
          else {
              n3 += this.positionData[n6 + 1];
          }
          if ((n5 & 0x2) != 0x0) {
              n4 -= this.positionData[n6 + 2];
          }
          else {
              n4 += this.positionData[n6 + 2];
          }
      }
      // Mirroring also subtracts the frame size so the part stays on the anchor's side. With
      // anchor x 100, offset 10 and width 16, the part is drawn at 100 - 10 - 16 = 74.
      if ((n5 & 0x1) != 0x0) {
          n3 -= (this.frameWidths[n8] & 0xFF);
      }
      if ((n5 & 0x2) != 0x0) {
          n4 -= (this.frameHeights[n8] & 0xFF);
      }
      // XOR combines the part's own flips with the caller's, so two horizontal flips cancel out.
      this.drawFrame(graphics, n8, n3, n4, n5 ^ (n7 & 0xF));
  }
  
  public final void drawFrame(Graphics graphics, int n, final int n2, final int n3, final int n4) {
      if (this.cachedFrameIndex >= 0) {
          n = ((int[]) null)[n];
      }
      final int width = this.frameWidths[n] & 0xFF;
      final int height = this.frameHeights[n] & 0xFF;
      if (width <= 0 || height <= 0) {
          return;
      }
      if ((this.flags & 0x1000000) != 0x0) {
          int n5;
          // Flip value 1 maps to slot 1, 2 to slot 2 and 3 to slot 3. Value 0, and any value of 4
          // or more, draws the unflipped slot 0.
          if (n4 == 0) {
              n5 = 0;
          }
          else {
              n5 = 1 << n4 - 1;
          }
          int n6;
          if (((n5 & 0x4) != 0x0)) {
              n6 = 3;
          }
          else if ((n5 & 0x1) != 0x0) {
              n6 = 1;
          }
          else if ((n5 & 0x2) != 0x0) {
              n6 = 2;
          }
          else {
              n6 = 0;
          }
          Image image = null;
          if (this.frameImages != null && this.frameImages[this.currentFrameGroup] != null) {
              image = this.frameImages[this.currentFrameGroup][(n << 2) + n6];
          }
          // Missing images are encoded once and cached in the slot that was just probed.
          if (image == null) {
              final byte[] encodePng;
              if ((encodePng = this.encodePng(this.currentFrameGroup, n, n6)) == null) {
                  return;
              }
              if (this.frameImages == null) {
                  this.frameImages = new Image[this.frameGroupCount][];
              }
              if (this.frameImages[this.currentFrameGroup] == null) {
                  this.frameImages[this.currentFrameGroup] = new Image[this.frameCount << 2];
              }
              this.frameImages[this.currentFrameGroup][(n << 2) + n6] = Image.createImage(encodePng, 0, encodePng.length);
              image = this.frameImages[this.currentFrameGroup][(n << 2) + n6];
          }
          graphics.drawImage(image, n2, n3, 0);
      }
      // In this mode the whole group is a single image, cropped through a clip rectangle and
      // shifted by the frame origin. Flip bits are not applied here. The previous clip is restored
      // so the caller's clip is unchanged.
      if ((this.flags & 0x20000000) != 0x0) {
          if (this.frameImages == null || this.frameImages[this.currentFrameGroup] == null) {
              this.createFrames(this.currentFrameGroup, 0, -1);
          }
          final Image image2 = this.frameImages[this.currentFrameGroup][0];
          final int clipX = graphics.getClipX();
          final int clipY = graphics.getClipY();
          final int clipWidth = graphics.getClipWidth();
          final int clipHeight = graphics.getClipHeight();
          graphics.clipRect(n2, n3, width, height);
          graphics.drawImage(image2, n2 - (this.originX[n] & 0xFF), n3 - (this.originY[n] & 0xFF), 0);
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
  }
  
  public final int getSubFrameType(final int n, final int n2) {
      int n3;
      try {
          n3 = (this.frameAttributes[(this.frameOffsets[n] + n2) * 5] & 0xFF);
      }
      catch (Exception ex) {
          System.out.println(ex.toString());
          return 1;
      }
      return n3;
  }
  
  public final int getSubFrameValue(final int n, final int n2, final int n3) {
      int n4;
      try {
          // Unlike getSubFrameType, this value is a signed byte.
          n4 = this.frameAttributes[(this.frameOffsets[n] + n2) * 5 + n3];
      }
      catch (Exception ex) {
          System.out.println(ex.toString());
          return 1;
      }
      return n4;
  }
  
  // Builds an indexed-colour PNG for one frame in memory; n3 selects horizontal (1), vertical (2) or both (3) flips.
  private byte[] encodePng(int n, final int n2, final int n3) {
      final int n4 = this.frameWidths[n2] & 0xFF;
      final int n5 = this.frameHeights[n2] & 0xFF;
      if (n4 <= 0 || n5 <= 0) {
          return null;
      }
      // raw scanline bytes, each row prefixed by a filter byte
      final int n6 = (n4 + 1) * n5;
      // The IDAT payload is the scanlines plus 11 bytes for the stream header, the block header
      // and the trailing checksum.
      final int n8 = n6 + 11;
      final int n9 = this.paletteData[n].length;
      // One transparency byte per palette entry, at three palette bytes per colour.
      final int n10 = n9 / 3;
      // Total size: signature and header chunk (45, counting the next chunk's 12 bytes of
      // overhead), then each chunk's data plus 12. For a 16x16 frame with 16 colours: n6 = 272, n8
      // = 283, giving 45+48+12+16+12+283+12 = 428 bytes.
      final byte[] chunkLength = new byte[PngSpriteSheet.chunkLength = 45 + n9 + 12 + n10 + 12 + n8 + 12];
      System.arraycopy(PngSpriteSheet.pngSignature, 0, chunkLength, 0, 8);
      System.arraycopy(PngSpriteSheet.ihdrChunk, 0, chunkLength, 8, PngSpriteSheet.ihdrChunk.length);
      // Frame sizes come from byte arrays, so they are at most 255. Only the low byte is written;
      // the template keeps the high bytes zero.
      chunkLength[19] = (byte)n4;
      chunkLength[23] = (byte)n5;
      // After the 8-byte signature and the 21 template bytes. The CRC starts after the 4 length
      // bytes.
      PngSpriteSheet.writeOffset = 29;
      writeInt(chunkLength, crc32(chunkLength, 12, PngSpriteSheet.writeOffset - 12));
      writeInt(chunkLength, n9);
      chunkLength[PngSpriteSheet.writeOffset++] = 80;
      chunkLength[PngSpriteSheet.writeOffset++] = 76;
      chunkLength[PngSpriteSheet.writeOffset++] = 84;
      chunkLength[PngSpriteSheet.writeOffset++] = 69;
      System.arraycopy(this.paletteData[n], 0, chunkLength, PngSpriteSheet.writeOffset, n9);
      PngSpriteSheet.writeOffset += n9;
      // Chunk CRCs cover the type and the data but not the length.
      writeInt(chunkLength, crc32(chunkLength, PngSpriteSheet.writeOffset - n9 - 4, n9 + 4));
      writeInt(chunkLength, n10);
      chunkLength[PngSpriteSheet.writeOffset++] = 116;
      chunkLength[PngSpriteSheet.writeOffset++] = 82;
      chunkLength[PngSpriteSheet.writeOffset++] = 78;
      chunkLength[PngSpriteSheet.writeOffset++] = 83;
      System.arraycopy(this.transparencyData[n], 0, chunkLength, PngSpriteSheet.writeOffset, n10);
      PngSpriteSheet.writeOffset += n10;
      writeInt(chunkLength, crc32(chunkLength, PngSpriteSheet.writeOffset - n10 - 4, n10 + 4));
      writeInt(chunkLength, n8);
      System.arraycopy(PngSpriteSheet.idatHeader, 0, chunkLength, PngSpriteSheet.writeOffset, PngSpriteSheet.idatHeader.length);
      PngSpriteSheet.writeOffset += PngSpriteSheet.idatHeader.length;
      // stored deflate block length and its complement
      chunkLength[PngSpriteSheet.writeOffset++] = (byte)n6;
      chunkLength[PngSpriteSheet.writeOffset++] = (byte)(n6 >> 8);
      chunkLength[PngSpriteSheet.writeOffset++] = (byte)(~n6);
      chunkLength[PngSpriteSheet.writeOffset++] = (byte)(~n6 >> 8);
      final PngSpriteSheet pngSpriteSheet = this;
      n = n2;
      byte[] array = null;
      if (this.decodeBuffer != null && pngSpriteSheet.rowOffsets != null) {
          final int n12 = pngSpriteSheet.frameWidths[n] & 0xFF;
          final int n13 = pngSpriteSheet.frameHeights[n] & 0xFF;
          // The packed formats fill whole bytes, so up to 7 pixels past the frame are written.
          final byte[] array2 = new byte[n12 * n13 + 7];
          final byte[] decodeBuffer = pngSpriteSheet.decodeBuffer;
          int n14 = pngSpriteSheet.rowOffsets[n] & 0xFFFF;
          int n15 = 0;
          final int n16 = n12 * n13;
          // A byte above 127 means (byte-128) copies of the next byte; otherwise the byte is a
          // single pixel.
          if (pngSpriteSheet.pixelFormat == 10225) {
              while (n15 < n16) {
                  int n17;
                  if ((n17 = (decodeBuffer[n14++] & 0xFF)) > 127) {
                      final int n18 = decodeBuffer[n14++] & 0xFF;
                      int n19;
                      for (n19 = n17 - 128, n17 = n18; n19-- > 0; ++n15) {
                          array2[n15] = (byte)n17;
                      }
                  }
                  else {
                      array2[n15++] = (byte)n17;
                  }
              }
          }
          else if (pngSpriteSheet.pixelFormat == 5632) {
              while (n15 < n16) {
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 4 & 0xF);
                  array2[n15++] = (byte)(decodeBuffer[n14] & 0xF);
                  ++n14;
              }
          }
          else if (pngSpriteSheet.pixelFormat == 1024) {
              while (n15 < n16) {
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 6 & 0x3);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 4 & 0x3);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 2 & 0x3);
                  array2[n15++] = (byte)(decodeBuffer[n14] & 0x3);
                  ++n14;
              }
          }
          else if (pngSpriteSheet.pixelFormat == 512) {
              while (n15 < n16) {
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 7 & 0x1);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 6 & 0x1);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 5 & 0x1);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 4 & 0x1);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 3 & 0x1);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 2 & 0x1);
                  array2[n15++] = (byte)(decodeBuffer[n14] >> 1 & 0x1);
                  array2[n15++] = (byte)(decodeBuffer[n14] & 0x1);
                  ++n14;
              }
          }
          else if (pngSpriteSheet.pixelFormat == 22018) {
              while (n15 < n16) {
                  array2[n15++] = (byte)decodeBuffer[n14++];
              }
          }
          else if (pngSpriteSheet.pixelFormat == 22258) {
              while (n15 < n16) {
                  int n20 = decodeBuffer[n14++] & 0xFF;
                  if (n20 > 127) {
                      for (n20 -= 128; n20-- > 0; ++n15) {
                          array2[n15] = (byte)decodeBuffer[n14++];
                      }
                  }
                  else {
                      final int n21 = decodeBuffer[n14++] & 0xFF;
                      int n22;
                      for (n22 = n20, n20 = n21; n22-- > 0; ++n15) {
                          array2[n15] = (byte)n20;
                      }
                  }
              }
          }
          array = array2;
      }
      final byte[] array3 = array;
      // Without decodeBuffer or rowOffsets there are no pixels, and no image is produced.
      if (array == null) {
          return null;
      }
      int n23 = PngSpriteSheet.writeOffset;
      for (int k = 0; k < n5; ++k) {
          // Filter type 0 means no prediction, so the flips below can swap raw pixel bytes.
          chunkLength[n23++] = 0;
          System.arraycopy(array3, k * n4, chunkLength, n23, n4);
          n23 += n4;
      }
      if (n3 == 1 || n3 == 3) {
          for (int l = 0; l < n5; ++l) {
              for (int n24 = 0; n24 < n4 / 2; ++n24) {
                  // Rows are n4+1 bytes apart, and the leading 1 skips each row's filter byte.
                  final byte b = chunkLength[1 + PngSpriteSheet.writeOffset + n24 + l * (n4 + 1)];
                  chunkLength[1 + PngSpriteSheet.writeOffset + n24 + l * (n4 + 1)] = chunkLength[1 + PngSpriteSheet.writeOffset + n4 - 1 - n24 + l * (n4 + 1)];
                  chunkLength[1 + PngSpriteSheet.writeOffset + n4 - 1 - n24 + l * (n4 + 1)] = b;
              }
          }
      }
      if (n3 == 2 || n3 == 3) {
          for (int n25 = 0; n25 < n4; ++n25) {
              for (int n26 = 0; n26 < n5 / 2; ++n26) {
                  final byte b2 = chunkLength[1 + PngSpriteSheet.writeOffset + n25 + n26 * (n4 + 1)];
                  chunkLength[1 + PngSpriteSheet.writeOffset + n25 + n26 * (n4 + 1)] = chunkLength[1 + PngSpriteSheet.writeOffset + n25 + (n5 - 1 - n26) * (n4 + 1)];
                  chunkLength[1 + PngSpriteSheet.writeOffset + n25 + (n5 - 1 - n26) * (n4 + 1)] = b2;
              }
          }
      }
      PngSpriteSheet.writeOffset += (n4 + 1) * n5;
      // Adler-32 checksum of the uncompressed scanlines
      long n27 = 1L;
      long n28 = 0L;
      int m = n6;
      n23 = PngSpriteSheet.writeOffset - n6;
      while (m-- > 0) {
          n27 += (chunkLength[n23++] & 0xFF);
          n28 += n27;
          n27 %= 65521L;
          n28 %= 65521L;
      }
      writeInt(chunkLength, (int)(n28 << 16 | n27));
      // Covers the IDAT type plus its n6+11 data bytes, which has just been written.
      writeInt(chunkLength, crc32(chunkLength, PngSpriteSheet.writeOffset - (n6 + 15), n6 + 15));
      System.arraycopy(PngSpriteSheet.iendChunk, 0, chunkLength, PngSpriteSheet.writeOffset, PngSpriteSheet.iendChunk.length);
      PngSpriteSheet.writeOffset += PngSpriteSheet.iendChunk.length;
      return chunkLength;
  }
  
  /**
   * Standard CRC-32. The lookup table is built on first use and kept for later calls.
   */
  private static int crc32(final byte[] array, final int n, final int n2) {
      int n3 = -1;
      if (PngSpriteSheet.crc32Table == null) {
          PngSpriteSheet.crc32Table = new int[256];
          for (int i = 0; i < 256; ++i) {
              int j = i;
              for (int k = 0; k < 8; ++k) {
                  if ((j & 0x1) == 0x1) {
                      j = (-306674912 ^ j >>> 1);
                  }
                  else {
                      j >>>= 1;
                  }
              }
              PngSpriteSheet.crc32Table[i] = j;
          }
      }
      for (int l = n; l < n2 + n; ++l) {
          n3 = (PngSpriteSheet.crc32Table[(n3 ^ array[l]) & 0xFF] ^ n3 >>> 8);
      }
      return ~n3;
  }
  
  /**
   * Big-endian, as PNG requires. Advances the shared writeOffset by 4.
   */
  private static void writeInt(final byte[] array, final int n) {
      array[PngSpriteSheet.writeOffset++] = (byte)(n >> 24);
      array[PngSpriteSheet.writeOffset++] = (byte)(n >> 16);
      array[PngSpriteSheet.writeOffset++] = (byte)(n >> 8);
      array[PngSpriteSheet.writeOffset++] = (byte)n;
  }
}
