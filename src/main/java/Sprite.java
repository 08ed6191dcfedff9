import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    static int[] scratchBuffer = new int[2048];
    int frameCount;
    byte[] frameWidths;
    byte[] frameHeights;
    byte[] partCounts;
    short[] partOffsets;
    byte[] partTransforms;
    byte[] partData;
    byte[] sequenceLengths;
    short[] sequenceStarts;
    byte[] frameEntries;
    int[][] palettes;
    int paletteCount;
    public int currentPalette;
    short compressionType;
    int runMask;
    int runShift;
    byte[] pixelData;
    short[] pixelOffsets;
    Image[][] images;
    int[][][] frameCache;
    private int alpha = 255;
    static int textWidth;
    static int lineHeight;
    public static byte[] charMap;
    private int lineSpacing = 2;
    static int rangeStart = -1;
    static int rangeEnd = -1;
    static int yoCharIndex = 150;
    static int cyrillicBase = 151;
    public static char spacerChar = (char)0x3;
    public static String spacerString = "" + spacerChar;
    static Sprite[] bufferOwners;
    static int[] bufferIndices;
    static int[] bufferPalettes;
    static int bufferCursor;
    private int rotation;
    private boolean mirrored;
    private int transformType;
    private int[][] grayPalettes;
    private int[][] savedPalettes;

    Sprite() {
        this.savedPalettes = null;
    }

    Sprite(int n) {
        this.savedPalettes = null;
    }

    final void load(final byte[] array, final int n) {
        this.parseData(array, n, 0);
    }

    final void parseData(final byte[] array, int n, final int n2) {
        try {
            ++n;
            ++n;
            final byte b = array[n++];
            final byte b2 = array[n++];
            final byte b3 = array[n++];
            final int n4 = (b & 0xFF) + ((b2 & 0xFF) << 8) + ((b3 & 0xFF) << 16) + ((array[n++] & 0xFF) << 24);
            this.frameCount = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (this.frameCount > 0) {
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    this.frameWidths[i] = array[n++];
                    this.frameHeights[i] = array[n++];
                }
            }
            int n5 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n5 > 0) {
                this.partData = new byte[n5 << 2];
                System.arraycopy(array, n, this.partData, 0, this.partData.length);
                n += this.partData.length;
            }
            n5 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n5 > 0) {
                this.partCounts = new byte[n5];
                this.partOffsets = new short[n5];
                for (int j = 0; j < n5; ++j) {
                    this.partCounts[j] = array[n++];
                    ++n;
                    this.partOffsets[j] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
                n += n5 << 2;
                if (MathUtil.hasFlag(n4, 8192)) {
                    final int n6 = n5 << 2;
                    this.partTransforms = new byte[n6];
                    for (int k = 0; k < n6; ++k) {
                        this.partTransforms[k] = array[n++];
                    }
                }
                else {
                    this.partTransforms = null;
                }
            }
            n5 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n5 > 0) {
                this.frameEntries = new byte[n5 * 5];
                System.arraycopy(array, n, this.frameEntries, 0, this.frameEntries.length);
                n += this.frameEntries.length;
            }
            n5 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n5 > 0) {
                this.sequenceLengths = new byte[n5];
                this.sequenceStarts = new short[n5];
                for (int l = 0; l < n5; ++l) {
                    this.sequenceLengths[l] = array[n++];
                    ++n;
                    this.sequenceStarts[l] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
            }
            if (this.frameCount <= 0) {
                return;
            }
            final short n7 = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            this.paletteCount = (array[n++] & 0xFF);
            int n8 = array[n++] & 0xFF;
            if (0 == n8) {
                n8 = 256;
            }
            this.palettes = new int[16][];
            for (int n9 = 0; n9 < this.paletteCount; ++n9) {
                this.palettes[n9] = new int[n8];
                if (n7 == -30584) {
                    for (int n10 = 0; n10 < n8; ++n10) {
                        final int n11 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8) + ((array[n++] & 0xFF) << 16) + ((array[n++] & 0xFF) << 24);
                        final int n12 = 0xFF000000 & n11;
                        int n13 = n11;
                        if (n12 == -16777216 && n2 > 0) {
                            n13 = ((n2 << 24) | (0xFFFFFF & n11));
                        }
                        this.palettes[n9][n10] = n13;
                    }
                }
                else if (n7 == 17476) {
                    for (int n14 = 0; n14 < n8; ++n14) {
                        final int n15 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                        this.palettes[n9][n14] = ((n15 & 0xF000) << 16 | (n15 & 0xF000) << 12 | (n15 & 0xF00) << 12 | (n15 & 0xF00) << 8 | (n15 & 0xF0) << 8 | (n15 & 0xF0) << 4 | (n15 & 0xF) << 4 | (n15 & 0xF));
                        if (n2 > 0) {
                            final int[] array2 = this.palettes[n9];
                            final int n16 = n14;
                            array2[n16] &= (n2 << 24) + 16777215;
                        }
                    }
                }
                else if (n7 == 21781) {
                    for (int n17 = 0; n17 < n8; ++n17) {
                        final int n18 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                        int n19 = 0;
                        if ((n18 & 0x8000) == 0x8000) {
                            n19 = -16777216;
                        }
                        this.palettes[n9][n17] = (n19 | (n18 & 0x7C00) << 9 | (n18 & 0x3E0) << 6 | (n18 & 0x1F) << 3);
                        if (n2 > 0) {
                            final int[] array3 = this.palettes[n9];
                            final int n20 = n17;
                            array3[n20] &= (n2 << 24) + 16777215;
                        }
                    }
                }
                else if (n7 == 25861) {
                    for (int n21 = 0; n21 < n8; ++n21) {
                        final int n22 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                        // 63519 is the transparent color key
                        int n23 = -16777216;
                        if (n22 == 63519) {
                            n23 = 0;
                        }
                        this.palettes[n9][n21] = (n23 | (n22 & 0xF800) << 8 | (n22 & 0x7E0) << 5 | (n22 & 0x1F) << 3);
                        if (n2 > 0) {
                            final int[] array4 = this.palettes[n9];
                            final int n24 = n21;
                            array4[n24] &= (n2 << 24) + 16777215;
                        }
                    }
                }
            }
            this.compressionType = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            if (this.compressionType == 25840) {
                int n25 = n8 - 1;
                this.runMask = 1;
                this.runShift = 0;
                while (n25 != 0) {
                    n25 >>= 1;
                    this.runMask <<= 1;
                    ++this.runShift;
                }
                --this.runMask;
            }
            if (this.frameCount > 0) {
                this.pixelOffsets = new short[this.frameCount];
                n5 = 0;
                int n26 = n;
                for (int n27 = 0; n27 < this.frameCount; ++n27) {
                    final int n28 = (array[n26++] & 0xFF) + ((array[n26++] & 0xFF) << 8);
                    this.pixelOffsets[n27] = (short)n5;
                    n26 += n28;
                    n5 += n28;
                }
                this.pixelData = new byte[n5];
                for (int n29 = 0; n29 < this.frameCount; ++n29) {
                    final int n30 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                    System.arraycopy(array, n, this.pixelData, this.pixelOffsets[n29] & 0xFFFF, n30);
                    n += n30;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void setAlpha(final int n) {
        if (n == 0) {
            return;
        }
        if (this.alpha == n) {
            return;
        }
        this.applyAlpha(n);
        this.alpha = n;
    }
    
    private void applyAlpha(final int n) {
        final int[] array = this.palettes[this.currentPalette];
        final int length = array.length;
        final int n2 = n << 24 & 0xFF000000;
        for (int i = 0; i < length; ++i) {
            if ((array[i] & 0xFF000000) != 0x0) {
                array[i] = ((array[i] & 0xFFFFFF) | n2);
            }
        }
    }
    
    final void clearPixelData() {
        this.pixelData = null;
        this.pixelOffsets = null;
    }
    
    final void cacheFrames(int n, final int n2, int n3, final int n4) {
        if (this.frameCount == 0) {
            return;
        }
        if (n3 == -1) {
            n3 = this.frameCount - 1;
        }
        if (this.frameCache == null) {
            this.frameCache = new int[this.paletteCount][][];
        }
        if (this.frameCache[n] == null) {
            this.frameCache[n] = new int[this.frameCount][];
        }
        if (n4 >= 0) {
            for (int i = n2; i <= n3; ++i) {
                this.frameCache[n][i] = this.frameCache[n4][i];
            }
            return;
        }
        final int currentPalette = this.currentPalette;
        this.currentPalette = n;
        Runtime.getRuntime().freeMemory();
        for (int j = n2; j <= n3; ++j) {
            final int n5 = this.frameWidths[j] & 0xFF;
            final int n6 = this.frameHeights[j] & 0xFF;
            if (n5 > 0 && n6 > 0) {
                final int[] pixels = this.decodePixels(j);
                if (pixels != null) {
                    final int n7 = n5 * n6 + 20;
                    this.frameCache[n][j] = new int[n7];
                    System.arraycopy(pixels, 0, this.frameCache[n][j], 0, n7);
                }
            }
        }
        this.currentPalette = currentPalette;
    }
    
    public final int getSequenceLength(final int n) {
        final int sequenceCount = this.getSequenceCount(n);
        int n2 = 0;
        for (int i = 0; i < sequenceCount; ++i) {
            n2 += this.getEntryDuration(n, i);
        }
        return n2;
    }
    
    final int getEntryDuration(final int n, final int n2) {
        return this.frameEntries[(this.sequenceStarts[n] + n2) * 5 + 1] & 0xFF;
    }
    
    final int getSequenceCount(final int n) {
        return this.sequenceLengths[n] & 0xFF;
    }
    
    private int getPartX(final int n, final int n2) {
        return this.partData[(this.partOffsets[n] + n2 << 2) + 1];
    }
    
    private int getPartY(final int n, final int n2) {
        return this.partData[(this.partOffsets[n] + n2 << 2) + 2];
    }
    
    private int getPartWidth(final int n, final int n2) {
        return this.frameWidths[this.partData[this.partOffsets[n] + n2 << 2] & 0xFF] & 0xFF;
    }
    
    private int getPartHeight(final int n, final int n2) {
        return this.frameHeights[this.partData[this.partOffsets[n] + n2 << 2] & 0xFF] & 0xFF;
    }
    
    final int getEntryFrame(final int n, final int n2) {
        final int n3 = (this.sequenceStarts[n] + n2) * 5;
        final int n4 = this.frameEntries[n3] & 0xFF;
        return n4 | (this.frameEntries[n3 + 4] & 0xC0) << 2;
    }
    
    final void transformEntry(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7) {
        final int n8 = (this.sequenceStarts[n] + n2) * 5;
        final int n9 = this.frameEntries[n8] & 0xFF;
        final int n10 = n9 | (this.frameEntries[n8 + 4] & 0xC0) << 2;
        if ((n5 & 0x20) != 0x0) {
            if ((n5 & 0x1) != 0x0) {
                n6 += this.frameEntries[n8 + 2];
            }
            else {
                n6 -= this.frameEntries[n8 + 2];
            }
            if ((n5 & 0x2) != 0x0) {
                n7 += this.frameEntries[n8 + 3];
            }
            else {
                n7 -= this.frameEntries[n8 + 3];
            }
        }
        this.computeBounds(array, n10, n3, n4, n5 ^ (this.frameEntries[n8 + 4] & 0xF), n6, n7);
    }
    
    final void transformEntryWithSprite(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7, final Sprite sprite) {
        final int n8 = (this.sequenceStarts[n] + n2) * 5;
        final int n9 = this.frameEntries[n8] & 0xFF;
        final int n10 = n9 | (this.frameEntries[n8 + 4] & 0xC0) << 2;
        if ((n5 & 0x20) != 0x0) {
            if ((n5 & 0x1) != 0x0) {
                n6 += this.frameEntries[n8 + 2];
            }
            else {
                n6 -= this.frameEntries[n8 + 2];
            }
            if ((n5 & 0x2) != 0x0) {
                n7 += this.frameEntries[n8 + 3];
            }
            else {
                n7 -= this.frameEntries[n8 + 3];
            }
        }
        sprite.computeBounds(array, n10, n3, n4, n5 ^ (this.frameEntries[n8 + 4] & 0xF), n6, n7);
    }
    
    public final void transformEntryTinted(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        this.transformEntry(array, n, n2, n3, n4, n5, n6, n7);
        array[0] = MathUtil.mixAlpha(n8, array[0]);
        array[1] = MathUtil.mixAlpha(n8, array[1]);
        array[2] = MathUtil.mixAlpha(n8, array[2]);
        array[3] = MathUtil.mixAlpha(n8, array[3]);
    }
    
    public final int[] computeCorners(final int n, final int n2) {
        if (this.partTransforms == null) {
            return null;
        }
        final int[] newBuffer = MathUtil.newBuffer();
        final int n3 = n << 2;
        if (MathUtil.hasFlag(n2, 1)) {
            newBuffer[0] = -(this.partTransforms[n3 + 0] + this.partTransforms[n3 + 2]);
            newBuffer[2] = -this.partTransforms[n3 + 0];
        }
        else {
            newBuffer[0] = this.partTransforms[n3 + 0];
            newBuffer[2] = this.partTransforms[n3 + 0] + this.partTransforms[n3 + 2];
        }
        if (MathUtil.hasFlag(n2, 2)) {
            newBuffer[1] = -(this.partTransforms[n3 + 1] + this.partTransforms[n3 + 3]);
            newBuffer[3] = -this.partTransforms[n3 + 1];
        }
        else {
            newBuffer[1] = this.partTransforms[n3 + 1];
            newBuffer[3] = this.partTransforms[n3 + 1] + this.partTransforms[n3 + 3];
        }
        final int[] array = newBuffer;
        final int n4 = 0;
        array[n4] <<= 8;
        final int[] array2 = newBuffer;
        final int n5 = 1;
        array2[n5] <<= 8;
        final int[] array3 = newBuffer;
        final int n6 = 2;
        array3[n6] <<= 8;
        final int[] array4 = newBuffer;
        final int n7 = 3;
        array4[n7] <<= 8;
        return newBuffer;
    }
    
    final void computeBounds(final int[] array, final int n, final int n2, final int n3, final int n4, int n5, int n6) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        final int n7 = this.partCounts[n] & 0xFF;
        for (int n8 = 0; n8 < n7; ++n8) {
            this.setPartCorners(array, n, n8);
            if (array[0] < i) {
                k = i + k - array[0];
                i = array[0];
            }
            if (array[1] < j) {
                l = j + l - array[1];
                j = array[1];
            }
            if (array[2] > i + k) {
                k = array[2] - i;
            }
            if (array[3] > j + l) {
                l = array[3] - j;
            }
        }
        n5 <<= 8;
        n6 <<= 8;
        if ((n4 & 0x1) != 0x0) {
            n5 += i + k;
        }
        else {
            n5 -= i;
        }
        if ((n4 & 0x2) != 0x0) {
            n6 += j + l;
        }
        else {
            n6 -= j;
        }
        array[0] = n2 - n5;
        array[1] = n3 - n6;
        array[2] = array[0] + k;
        array[3] = array[1] + l;
    }
    
    private void setPartCorners(final int[] array, final int n, final int n2) {
        array[0] = this.getPartX(n, n2) << 8;
        array[1] = this.getPartY(n, n2) << 8;
        final int[] array2 = array;
        final int n3 = 2;
        array2[n3] = array[0] + (this.getPartWidth(n, n2) << 8);
        final int[] array3 = array;
        final int n4 = 3;
        array3[n4] = array[1] + (this.getPartHeight(n, n2) << 8);
    }
    
    final void computeRect(final int[] array, final int n, final int n2, final int n3) {
        array[0] = n2;
        array[1] = n3;
        array[2] = n2 + ((this.frameWidths[n] & 0xFF) << 8);
        array[3] = n3 + ((this.frameHeights[n] & 0xFF) << 8);
    }
    
    final void drawEntry(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7) {
        final int n8 = (this.sequenceStarts[n] + n2) * 5;
        final int n9 = this.frameEntries[n8] & 0xFF;
        final int n10 = n9 | (this.frameEntries[n8 + 4] & 0xC0) << 2;
        int n11 = this.frameEntries[n8 + 2];
        int n12 = this.frameEntries[n8 + 3];
        if (this.mirrored) {
            final int[] scaledSize = this.getScaledSize(n11, n12);
            n11 = scaledSize[0];
            n12 = scaledSize[1];
        }
        int n13;
        if ((n5 & 0x1) != 0x0) {
            n13 = n6 + n11;
        }
        else {
            n13 = n6 - n11;
        }
        int n14;
        if ((n5 & 0x2) != 0x0) {
            n14 = n7 + n12;
        }
        else {
            n14 = n7 - n12;
        }
        n6 = n13;
        n7 = n14;
        this.drawFrame(graphics, n10, n3 - n6, n4 - n7, n5 ^ (this.frameEntries[n8 + 4] & 0xF), n6, n7);
    }
    
    final void drawEntryFromSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7, final Sprite sprite) {
        final int n8 = (this.sequenceStarts[n] + n2) * 5;
        final int n9 = this.frameEntries[n8] & 0xFF;
        final int n10 = n9 | (this.frameEntries[n8 + 4] & 0xC0) << 2;
        int n11;
        if ((n5 & 0x1) != 0x0) {
            n11 = n6 + this.frameEntries[n8 + 2];
        }
        else {
            n11 = n6 - this.frameEntries[n8 + 2];
        }
        int n12;
        if ((n5 & 0x2) != 0x0) {
            n12 = n7 + this.frameEntries[n8 + 3];
        }
        else {
            n12 = n7 - this.frameEntries[n8 + 3];
        }
        n6 = n11;
        n7 = n12;
        if (sprite.partCounts.length > n10) {
            sprite.drawFrame(graphics, n10, n3 - n6, n4 - n7, n5 ^ (this.frameEntries[n8 + 4] & 0xF), n6, n7);
        }
    }
    
    final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        for (int i = this.partCounts[n] & 0xFF, j = 0; j < i; ++j) {
            this.drawPartIndexed(graphics, n, j, n2, n3, n4, n5, n6);
        }
    }
    
    private void drawPartIndexed(final Graphics graphics, final int n, final int n2, int n3, int n4, final int n5, int n6, int n7) {
        final int n8 = this.partOffsets[n] + n2 << 2;
        final int n9 = this.partData[n8 + 3] & 0xFF;
        final int n10 = (this.partData[n8] & 0xFF) | (n9 & 0xC0) << 2;
        int n11 = this.partData[n8 + 1];
        int n12 = this.partData[n8 + 2];
        int n13 = 0;
        int n14 = 0;
        if ((n9 & 0x10) == 0x0) {
            n13 = (this.frameWidths[n10] & 0xFF);
            n14 = (this.frameHeights[n10] & 0xFF);
        }
        if (this.mirrored) {
            final int[] frameSize = this.getFrameSize(n10);
            n13 = frameSize[0];
            n14 = frameSize[1];
            final int[] scaledSize = this.getScaledSize(n11, n12);
            n11 = scaledSize[0];
            n12 = scaledSize[1];
        }
        int n15;
        if ((n5 & 0x1) != 0x0) {
            n15 = n3 - n11;
        }
        else {
            n15 = n3 + n11;
        }
        int n16;
        if ((n5 & 0x2) != 0x0) {
            n16 = n4 - n12;
        }
        else {
            n16 = n4 + n12;
        }
        n3 = n15;
        n4 = n16;
        // Flag 0x10 marks a part that refers to a whole frame rather than a single image
        if ((n9 & 0x10) != 0x0) {
            this.drawFrame(graphics, n10, n3, n4, n5 ^ (n9 & 0xF), n6, n7);
            return;
        }
        if ((n5 & 0x1) != 0x0) {
            n3 -= n13;
        }
        if ((n5 & 0x2) != 0x0) {
            n4 -= n14;
        }
        this.drawImage(graphics, n10, n3, n4, n5 ^ (n9 & 0xF));
    }
    
    final void drawImage(final Graphics graphics, final int n, int n2, int n3, final int n4) {
        try {
            int n5 = this.frameWidths[n] & 0xFF;
            int n6 = this.frameHeights[n] & 0xFF;
            final int n7 = n5 * n6 + 20;
            if (n5 <= 0 || n6 <= 0) {
                return;
            }
            if (this.mirrored) {
                final int[] frameSize = this.getFrameSize(n);
                n5 = frameSize[0];
                n6 = frameSize[1];
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            if (n2 + n5 < clipX || n3 + n6 < clipY || n2 >= clipX + clipWidth || n3 >= clipY + clipHeight) {
                return;
            }
            Image image = null;
            int[] array = null;
            if (MathUtil.grayMode && null == this.grayPalettes) {
                this.buildGrayPalettes();
            }
            if (this.images != null && this.images[this.currentPalette] != null) {
                image = this.images[this.currentPalette][n];
            }
            boolean b;
            if (MathUtil.grayMode) {
                b = true;
            }
            else {
                if (this.frameCache != null && this.frameCache[this.currentPalette] != null) {
                    array = this.frameCache[this.currentPalette][n];
                }
                b = (null == array && null == image);
            }
            if (b) {
                if (MathUtil.grayMode) {
                    this.useGrayPalettes();
                }
                array = this.decodePixels(n);
                if (!MathUtil.grayMode && array != null) {
                    int[] newArray = null;
                    while (null == newArray) {
                        newArray = new int[n7];
                        this.cacheFrame(n, newArray);
                    }
                    System.arraycopy(array, 0, newArray, 0, n7);
                }
                if (MathUtil.grayMode) {
                    this.restorePalettes();
                }
                if (array == null) {
                    return;
                }
            }
            boolean b2 = false;
            if (null == image) {
                b2 = true;
            }
            if (this.mirrored) {
                array = this.loadImagePixels(n, this.rotation, array, image);
                b2 = true;
            }
            if (!this.mirrored && b2) {
                if ((n4 & 0x1) != 0x0 || (n4 & 0x2) != 0x0) {
                    // Flip a copy so the cached pixels stay untouched
                    if (null == Sprite.scratchBuffer || Sprite.scratchBuffer.length < array.length) {
                        Sprite.scratchBuffer = new int[array.length];
                    }
                    System.arraycopy(array, 0, Sprite.scratchBuffer, 0, n7);
                    array = Sprite.scratchBuffer;
                }
            }
            if (b2) {
                if ((n4 & 0x1) != 0x0) {
                    flipHorizontal(array, n5, n6);
                }
                if ((n4 & 0x2) != 0x0) {
                    flipVertical(array, n5, n6);
                }
                graphics.drawRGB(array, 0, n5, n2, n3, n5, n6, true);
                return;
            }
            final int width = image.getWidth();
            final int height = image.getHeight();
            if ((n4 & 0x1) != 0x0) {
                if ((n4 & 0x2) != 0x0) {
                    graphics.drawRegion(image, 0, 0, width, height, 3, n2, n3, 0);
                }
                else {
                    graphics.drawRegion(image, 0, 0, width, height, 2, n2, n3, 0);
                }
            }
            else if ((n4 & 0x2) != 0x0) {
                graphics.drawRegion(image, 0, 0, width, height, 1, n2, n3, 0);
            }
            else {
                graphics.drawImage(image, n2, n3, 0);
            }
        }
        catch (Exception ex) {}
    }
    
    // Decodes a frame into the shared scratch buffer using the current palette
    private int[] decodePixels(final int n) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int n2 = this.frameWidths[n] & 0xFF;
        final int n3 = this.frameHeights[n] & 0xFF;
        int[] scratchBuffer;
        if (null == Sprite.scratchBuffer || n2 * n3 + 20 > Sprite.scratchBuffer.length) {
            Sprite.scratchBuffer = new int[n2 * n3 + 20];
            scratchBuffer = Sprite.scratchBuffer;
        }
        else {
            scratchBuffer = Sprite.scratchBuffer;
        }
        int[] array = this.palettes[this.currentPalette];
        if (null == array) {
            array = this.palettes[0];
        }
        final byte[] pixelData = this.pixelData;
        int i = this.pixelOffsets[n] & 0xFFFF;
        int n4 = 0;
        final int n5 = n2 * n3;
        if (this.compressionType == 25840) {
            while (n4 < n5) {
                final int n6 = pixelData[i++] & 0xFF;
                for (int j = array[n6 & this.runMask], k = n6 >> this.runShift, n7 = k; n7 >= 0; --n7) {
                    scratchBuffer[n4++] = j;
                }
            }
        }
        else if (this.compressionType == 10225) {
            while (n4 < n5) {
                final int n8 = pixelData[i++] & 0xFF;
                if (n8 > 127) {
                    for (int l = array[pixelData[i++] & 0xFF], n9 = n8 - 128; n9 > 0; --n9) {
                        scratchBuffer[n4++] = l;
                    }
                }
                else {
                    scratchBuffer[n4++] = array[n8];
                }
            }
        }
        else if (this.compressionType == 22258) {
            while (n4 < n5) {
                final int n10 = pixelData[i++] & 0xFF;
                if (n10 > 127) {
                    for (int n11 = n10 - 128; n11 > 0; --n11) {
                        scratchBuffer[n4++] = array[pixelData[i++] & 0xFF];
                    }
                }
                else {
                    final int n12 = array[pixelData[i++] & 0xFF];
                    for (int n13 = n10; n13 > 0; --n13) {
                        scratchBuffer[n4++] = n12;
                    }
                }
            }
        }
        else if (this.compressionType == 5632) {
            while (n4 < n5) {
                scratchBuffer[n4++] = array[pixelData[i] >> 4 & 0xF];
                scratchBuffer[n4++] = array[pixelData[i] & 0xF];
                ++i;
            }
        }
        else if (this.compressionType == 1024) {
            while (n4 < n5) {
                scratchBuffer[n4++] = array[pixelData[i] >> 6 & 0x3];
                scratchBuffer[n4++] = array[pixelData[i] >> 4 & 0x3];
                scratchBuffer[n4++] = array[pixelData[i] >> 2 & 0x3];
                scratchBuffer[n4++] = array[pixelData[i] & 0x3];
                ++i;
            }
        }
        else if (this.compressionType == 512) {
            while (n4 < n5) {
                scratchBuffer[n4++] = array[pixelData[i] >> 7 & 0x1];
                scratchBuffer[n4++] = array[pixelData[i] >> 6 & 0x1];
                scratchBuffer[n4++] = array[pixelData[i] >> 5 & 0x1];
                scratchBuffer[n4++] = array[pixelData[i] >> 4 & 0x1];
                scratchBuffer[n4++] = array[pixelData[i] >> 3 & 0x1];
                scratchBuffer[n4++] = array[pixelData[i] >> 2 & 0x1];
                scratchBuffer[n4++] = array[pixelData[i] >> 1 & 0x1];
                scratchBuffer[n4++] = array[pixelData[i] & 0x1];
                ++i;
            }
        }
        else if (this.compressionType == 22018) {
            while (n4 < n5) {
                scratchBuffer[n4++] = array[pixelData[i++] & 0xFF];
            }
        }
        return scratchBuffer;
    }
    
    final void setPalette(int n) {
        if (n == 100) {
            if (MathUtil.useAlt && MathUtil.modeValue == 2) {
                n = this.paletteCount - 1;
            }
            else {
                n = 0;
            }
        }
        if (this.paletteCount > n) {
            this.currentPalette = n;
        }
    }
    
    private void measureText(final String s) {
        Sprite.textWidth = 0;
        Sprite.lineHeight = (this.frameHeights[0] & 0xFF);
        int n = 0;
        int n2;
        if (Sprite.rangeStart >= 0) {
            n2 = Sprite.rangeStart;
        }
        else {
            n2 = 0;
        }
        int n3;
        if (Sprite.rangeEnd >= 0) {
            n3 = Sprite.rangeEnd;
        }
        else {
            n3 = s.length();
        }
        for (int i = n2; i < n3; ++i) {
            int n4;
            if ((n4 = s.charAt(i)) > 32) {
                n4 = mapCharIndex(n4);
            }
            else if (n4 == 32) {
                n += (this.frameWidths[0] & 0xFF) + this.partData[1];
                continue;
            }
            else if (n4 == 10) {
                if (n > Sprite.textWidth) {
                    Sprite.textWidth = n;
                }
                n = 0;
                Sprite.lineHeight += this.lineSpacing + (this.frameHeights[0] & 0xFF);
                continue;
            }
            else {
                if (n4 == 1 || n4 == 0) {
                    ++i;
                    continue;
                }
                if (n4 != 2) {
                    continue;
                }
                ++i;
                n4 = s.charAt(i);
            }
            final int n5 = this.partData[n4 << 2] & 0xFF;
            n += (this.frameWidths[n5] & 0xFF) - this.partData[(n4 << 2) + 1];
            if (i < s.length() - 1) {
                n += this.partData[1];
            }
        }
        if (n > Sprite.textWidth) {
            Sprite.textWidth = n;
        }
        if (Sprite.textWidth > 0) {
            Sprite.textWidth -= this.partData[1];
        }
    }
    
    private static int mapCharIndex(final int n) {
        if (n == 1025 || n == 1105) {
            return Sprite.yoCharIndex;
        }
        if (n >= 1040 && n <= 1103) {
            return Sprite.cyrillicBase + (n - 1040);
        }
        if (n == 286) {
            return 150;
        }
        if (n == 350) {
            return 151;
        }
        if (n == 304) {
            return 152;
        }
        if (n == 260) {
            return 153;
        }
        if (n == 280) {
            return 154;
        }
        if (n == 346) {
            return 155;
        }
        if (n == 262) {
            return 156;
        }
        if (n == 377) {
            return 157;
        }
        if (n == 379) {
            return 158;
        }
        if (n == 321) {
            return 159;
        }
        if (n == 323) {
            return 160;
        }
        if (n == 287) {
            return 161;
        }
        if (n == 351) {
            return 162;
        }
        if (n == 305) {
            return 163;
        }
        if (n == 261) {
            return 164;
        }
        if (n == 281) {
            return 165;
        }
        if (n == 347) {
            return 166;
        }
        if (n == 263) {
            return 167;
        }
        if (n == 378) {
            return 168;
        }
        if (n == 380) {
            return 169;
        }
        if (n == 322) {
            return 170;
        }
        if (n == 324) {
            return 171;
        }
        if (n > 255) {
            return 0;
        }
        return Sprite.charMap[n] & 0xFF;
    }
    
    public final String wrapText(final String s, final int n) {
        String s2 = "";
        int n2 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        boolean b = true;
        for (int i = 0; i < s.length(); ++i) {
            char char1;
            if ((char1 = s.charAt(i)) > ' ') {
                final int mapCharIndex = mapCharIndex(char1);
                final int n7 = this.partData[mapCharIndex << 2] & 0xFF;
                n6 += (this.frameWidths[n7] & 0xFF) - this.partData[(mapCharIndex << 2) + 1] + this.partData[1];
            }
            else if (char1 == ' ') {
                n6 += (this.frameWidths[0] & 0xFF) + this.partData[1];
            }
            else {
                if (char1 == '\n') {
                    if (!b) {
                        s2 = s2 + "\n";
                    }
                    s2 = s2 + s.substring(n2, i + 1);
                    n4 = (n6 = 0);
                    n2 = i + 1;
                    b = true;
                    continue;
                }
                if (char1 != '\u0001' && char1 != '\0') {
                    if (char1 == Sprite.spacerChar) {
                        n6 += Sprite.lineHeight / 2;
                    }
                }
                else {
                    ++i;
                }
            }
            if (char1 == ' ' || char1 == ',' || char1 == '.' || char1 == '!' || char1 == '?') {
                n5 = i;
                n4 += n6;
                n6 = 0;
            }
            if (n4 + n6 > n) {
                if (!b) {
                    s2 = s2 + "\n";
                }
                s2 = s2 + s.substring(n2, n5 + 1);
                n4 = n6;
                n6 = 0;
                n2 = n5 + 1;
                b = false;
            }
        }
        if (n4 > 0 || n6 > 0) {
            if (!b) {
                s2 = s2 + "\n";
            }
            s2 += s.substring(n2, s.length());
        }
        return s2;
    }
    
    final void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        this.drawTextInternal(graphics, s, n, n2, n3, true);
    }
    
    private void drawTextInternal(final Graphics graphics, final String s, final int n, final int n2, final int n3, final boolean b) {
        int n4 = n;
        int n5 = n2 - this.partData[2];
        if ((n3 & 0x2B) != 0x0) {
            this.measureText(s);
            if ((n3 & 0x8) != 0x0) {
                n4 -= Sprite.textWidth;
            }
            else if ((n3 & 0x1) != 0x0) {
                n4 -= Sprite.textWidth >> 1;
            }
            if ((n3 & 0x20) != 0x0) {
                n5 -= Sprite.lineHeight;
            }
            else if ((n3 & 0x2) != 0x0) {
                n5 -= Sprite.lineHeight >> 1;
            }
        }
        int n6 = n4;
        int n7 = n5;
        final int currentPalette = this.currentPalette;
        int n8;
        if (Sprite.rangeStart >= 0) {
            n8 = Sprite.rangeStart;
        }
        else {
            n8 = 0;
        }
        int n9;
        if (Sprite.rangeEnd >= 0) {
            n9 = Sprite.rangeEnd;
        }
        else {
            n9 = s.length();
        }
        for (int i = n8; i < n9; ++i) {
            int n10;
            if ((n10 = s.charAt(i)) > 32) {
                n10 = mapCharIndex(n10);
            }
            else if (n10 == 32) {
                n6 += (this.frameWidths[0] & 0xFF) + this.partData[1];
                continue;
            }
            else if (n10 == 10) {
                n6 = n4;
                n7 += this.lineSpacing + (this.frameHeights[0] & 0xFF);
                continue;
            }
            else {
                // The character after a palette marker selects the palette, one-based
                if (n10 == 1 || n10 == 0) {
                    ++i;
                    this.currentPalette = s.charAt(i) - '\u0001';
                    continue;
                }
                if (n10 == Sprite.spacerChar) {
                    graphics.setColor(16777215);
                    graphics.fillRect(n6, n7, Sprite.lineHeight / 2, Sprite.lineHeight);
                    n6 += Sprite.lineHeight / 2;
                    continue;
                }
                if (n10 != 2) {
                    continue;
                }
                ++i;
                n10 = s.charAt(i);
            }
            final int n11 = this.partData[n10 << 2] & 0xFF;
            this.drawPartIndexed(graphics, 0, n10, n6, n7, 0, 0, 0);
            n6 += (this.frameWidths[n11] & 0xFF) - this.partData[(n10 << 2) + 1] + this.partData[1];
        }
        if (b) {
            this.currentPalette = currentPalette;
        }
    }
    
    final void drawMultilineText(final Graphics graphics, final String s, final int n, int n2, int n3) {
        int n4 = 0;
        final int length = s.length();
        final int[] array = new int[100];
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                array[n4++] = i;
            }
        }
        array[n4++] = length;
        int n5 = 0;
        if (GloftBIAH.gameMode == 7) {
            n5 = 1;
        }
        final int n6 = this.lineSpacing + (this.frameHeights[0] & 0xFF) + n5;
        if ((n3 & 0x20) != 0x0) {
            n2 -= n6 * (n4 - 1);
        }
        else if ((n3 & 0x2) != 0x0) {
            n2 -= n6 * (n4 - 1) >> 1;
        }
        final int currentPalette = this.currentPalette;
        for (int j = 0; j < n4; ++j) {
            Sprite.rangeStart = ((j > 0) ? (array[j - 1] + 1) : 0);
            Sprite.rangeEnd = array[j];
            this.drawTextInternal(graphics, s, n, n2 + j * n6, n3, false);
        }
        this.currentPalette = currentPalette;
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
    }
    
    final int getTextHeight(final String s) {
        int n2;
        if (GloftBIAH.gameMode == 7) {
            n2 = 1;
        }
        else {
            n2 = 0;
        }
        final int lineSpacing = this.lineSpacing;
        final int n3 = this.frameHeights[0] & 0xFF;
        final int n5 = n2;
        final int n6 = lineSpacing + n3 + n5;
        int n7 = n6;
        for (int length = s.length(), i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                n7 += n6;
            }
        }
        return n7;
    }
    
    public final int getTextWidth(final String s) {
        int n = 0;
        int n2;
        if (Sprite.rangeStart >= 0) {
            n2 = Sprite.rangeStart;
        }
        else {
            n2 = 0;
        }
        int rangeEnd = 0;
        if (Sprite.rangeEnd >= 0) {
            rangeEnd = Sprite.rangeEnd;
        }
        else {
            rangeEnd = s.length();
        }
        int n3 = 0;
        for (int i = n2; i < rangeEnd; ++i) {
            char char1;
            if ((char1 = s.charAt(i)) > ' ') {
                char1 = (char)mapCharIndex(char1);
            }
            else if (char1 == ' ') {
                n3 += (this.frameWidths[0] & 0xFF) + this.partData[1];
                continue;
            }
            else if (char1 == '\n') {
                if (n < n3) {
                    n = n3;
                }
                n3 = 0;
                continue;
            }
            else if (char1 == '\u0001' || char1 == '\0') {
                ++i;
                this.currentPalette = s.charAt(i) - '\u0001';
                continue;
            }
            else if (char1 == '\u0002') {
                ++i;
                char1 = s.charAt(i);
            }
            else {
                if (char1 == '\u0003') {
                    n3 += Sprite.lineHeight / 2;
                }
                continue;
            }
            final int n4 = this.partData[char1 << 2] & 0xFF;
            n3 += (this.frameWidths[n4] & 0xFF) - this.partData[(char1 << 2) + 1] + this.partData[1];
        }
        if (n < n3) {
            n = n3;
        }
        return n;
    }
    
    // Stores a decoded frame in a ring of 300 slots, dropping the oldest cached frame
    private void cacheFrame(final int n, final int[] array) {
        if (Sprite.bufferOwners == null) {
            initBuffers();
        }
        if (Sprite.bufferOwners[Sprite.bufferCursor] != null) {
            Sprite.bufferOwners[Sprite.bufferCursor].frameCache[Sprite.bufferPalettes[Sprite.bufferCursor]][Sprite.bufferIndices[Sprite.bufferCursor]] = null;
        }
        if (this.frameCache == null) {
            this.frameCache = new int[this.paletteCount][][];
        }
        if (this.currentPalette >= this.frameCache.length) {
            this.currentPalette = 0;
        }
        if (this.frameCache[this.currentPalette] == null) {
            this.frameCache[this.currentPalette] = new int[this.frameCount][];
        }
        this.frameCache[this.currentPalette][n] = array;
        Sprite.bufferOwners[Sprite.bufferCursor] = this;
        Sprite.bufferPalettes[Sprite.bufferCursor] = this.currentPalette;
        Sprite.bufferIndices[Sprite.bufferCursor] = n;
        if (++Sprite.bufferCursor >= 300) {
            Sprite.bufferCursor = 0;
        }
    }
    
    public static void initBuffers() {
        releaseBuffers();
        Sprite.bufferOwners = new Sprite[300];
        Sprite.bufferPalettes = new int[300];
        Sprite.bufferIndices = new int[300];
        Sprite.bufferCursor = 0;
    }
    
    public static void releaseBuffers() {
        if (Sprite.bufferOwners == null) {
            return;
        }
        Sprite.bufferOwners = null;
        Sprite.bufferPalettes = null;
        Sprite.bufferIndices = null;
        Sprite.bufferCursor = 0;
    }
    
    private static void flipHorizontal(final int[] array, final int n, final int n2) {
        for (int i = 0; i < n / 2; ++i) {
            for (int j = 0; j < n2; ++j) {
                final int n3 = j * n + i;
                final int n4 = j * n + n - i - 1;
                final int n5 = array[n3];
                array[n3] = array[n4];
                array[n4] = n5;
            }
        }
    }
    
    private static void flipVertical(final int[] array, final int n, final int n2) {
        for (int i = 0; i < n2 / 2; ++i) {
            for (int j = 0; j < n; ++j) {
                final int n3 = i * n + j;
                final int n4 = (n2 - i - 1) * n + j;
                final int n5 = array[n3];
                array[n3] = array[n4];
                array[n4] = n5;
            }
        }
    }
    
    public final void setRotation(final int rotation) {
        this.rotation = rotation;
    }
    
    public final int getRotation() {
        return this.rotation;
    }
    
    public final void enableMirrored() {
        this.mirrored = true;
    }
    
    public final void disableMirrored() {
        this.mirrored = false;
    }
    
    private int[] getScaledSize(final int n, final int n2) {
        final int[] pair = MathUtil.newPair(n, n2);
        pair[0] = MathUtil.toFixed(this.rotation * n);
        pair[1] = MathUtil.toFixed(this.rotation * n2);
        return pair;
    }
    
    private int[] getFrameSize(final int n) {
        final int[] pair = MathUtil.newPair(this.frameWidths[n] & 0xFF, this.frameHeights[n] & 0xFF);
        MathUtil.scaleBy(this.rotation, pair);
        return pair;
    }
    
    private static int[] scaleNearest(final int[] array, final int n, final int n2, final int n3, final int n4) {
        final int[] array2 = new int[n3 * n4];
        for (int i = 0; i < n4; ++i) {
            final int n5 = n2 * i / n4;
            for (int j = 0; j < n3; ++j) {
                final int n6 = j;
                array2[i * n3 + n6] = array[n5 * n + n * n6 / n3];
            }
        }
        return array2;
    }
    
    private static int[] scaleBilinear(final int[] array, final int n, final int n2, final int n3, final int n4) {
        final int[] array2 = new int[n3 * n4];
        final int n5 = n << 8;
        final int n6 = n2 << 8;
        int n7 = 0;
        for (int i = 0; i < n4; ++i) {
            final int n8 = n6 * i / n4;
            final int n9 = n8 >> 8;
            for (int j = 0; j < n3; ++j) {
                final int n10 = n5 * j / n3;
                n7 = (255 - (n10 & 0xFF));
                final int n11 = n10 >> 8;
                if (j == n3 - 1) {
                    array2[i * n3 + j] = array[n9 * n + n11];
                }
                else if (n11 == n3 - 1) {
                    array2[i * n3 + j] = array[n9 * n + n11];
                }
                else {
                    array2[i * n3 + j] = blendColors(array[n9 * n + n11], array[n9 * n + n11 + 1], n7);
                }
            }
        }
        return array2;
    }
    
    private static int[] scaleBilinearY(final int[] array, final int n, final int n2, final int n3, final int n4) {
        final int[] array2 = new int[n3 * n4];
        final int n5 = n << 8;
        final int n6 = n2 << 8;
        int n7 = 0;
        for (int i = 0; i < n4; ++i) {
            final int n8 = n6 * i / n4;
            final int n9 = n8 >> 8;
            n7 = (255 - (n8 & 0xFF));
            for (int j = 0; j < n3; ++j) {
                final int n10 = n5 * j / n3;
                final int n11 = n10 >> 8;
                if (i == n4 - 1) {
                    array2[i * n3 + j] = array[n9 * n + n11];
                }
                else if (n9 == n2 - 1) {
                    array2[i * n3 + j] = array[n9 * n + n11];
                }
                else {
                    array2[i * n3 + j] = blendColors(array[n9 * n + n11], array[(n9 + 1) * n + n11], n7);
                }
            }
        }
        return array2;
    }
    
    private static int[] scaleTwoPass(final int[] array, final int n, final int n2, final int n3, final int n4) {
        return scaleBilinearY(scaleBilinear(array, n, n2, n3, n2), n3, n2, n3, n4);
    }
    
    private static int blendColors(final int n, final int n2, final int n3) {
        if ((n2 & 0xFF000000) == 0x0) {
            return n;
        }
        if ((n & 0xFF000000) == 0x0) {
            return n;
        }
        final int n4 = 256 - n3;
        return (n >> 24 & 0xFF) * n3 + (n2 >> 24 & 0xFF) * n4 >> 8 << 24 | (n >> 16 & 0xFF) * n3 + (n2 >> 16 & 0xFF) * n4 >> 8 << 16 | (n >> 8 & 0xFF) * n3 + (n2 >> 8 & 0xFF) * n4 >> 8 << 8 | (n & 0xFF) * n3 + (n2 & 0xFF) * n4 >> 8;
    }
    
    private int[] loadImagePixels(final int n, final int n2, final int[] array, final Image image) {
        return this.buildFramePixels(n, array, image);
    }
    
    private int[] buildFramePixels(final int n, final int[] array, final Image image) {
        final int n2 = this.frameWidths[n] & 0xFF;
        final int n3 = this.frameHeights[n] & 0xFF;
        final int[] size = this.getFrameSize(n);
        final int n4 = size[0];
        final int n5 = size[1];
        int[] array2 = null;
        int[] array3;
        if (image != null && array == null) {
            array3 = new int[n2 * n3];
            image.getRGB(array3, 0, n2, 0, 0, n2, n3);
        }
        else {
            if (image != null || array == null) {
                return null;
            }
            array3 = array;
        }
        switch (this.transformType) {
            case 0: {
                array2 = scaleNearest(array3, n2, n3, n4, n5);
                break;
            }
            case 1: {
                array2 = scaleTwoPass(array3, n2, n3, n4, n5);
                break;
            }
        }
        return array2;
    }
    
    private void useGrayPalettes() {
        this.savedPalettes = this.palettes;
        this.palettes = this.grayPalettes;
    }
    
    private void restorePalettes() {
        this.palettes = this.savedPalettes;
    }
    
    // Builds luminance-weighted grayscale copies of all palettes, keeping alpha
    private void buildGrayPalettes() {
        this.grayPalettes = new int[this.palettes.length][];
        for (int i = 0; i < this.grayPalettes.length; ++i) {
            if (this.palettes[i] != null) {
                this.grayPalettes[i] = new int[this.palettes[i].length];
                for (int j = 0; j < this.grayPalettes[i].length; ++j) {
                    final int n = ((this.palettes[i][j] >> 16 & 0xFF) * 299 / 1000 + (this.palettes[i][j] >> 8 & 0xFF) * 587 / 1000 + (this.palettes[i][j] & 0xFF) * 114 / 1000) & 0xFF;
                    this.grayPalettes[i][j] = (n << 16 | n << 8 | n | (this.palettes[i][j] & 0xFF000000));
                }
            }
        }
    }
}
