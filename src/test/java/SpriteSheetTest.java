/*
 * Sets up a single 80 × 80 frame of 6,400 pixels, with a two-colour palette of black and red. It
 * calls the private encodePng and reads the result back with ImageIO. Only the last pixel uses
 * colour 1, so it must come out red while its neighbour stays black.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The image banks' frames, turned into PNG images as drawFrame does on first use. */
public class SpriteSheetTest {
    @Test
    public void aFrameOfMoreThan4096PixelsBecomesAPng() throws Exception {
        PngSpriteSheet sheet = new PngSpriteSheet();
        sheet.frameWidths = new byte[] {80};
        sheet.frameHeights = new byte[] {80};
        sheet.paletteData = new byte[][] {{0, 0, 0, (byte) 255, 0, 0}};
        sheet.transparencyData = new byte[][] {{(byte) 255, (byte) 255}};
        sheet.pixelOffsets = new short[] {0};
        sheet.pixelFormat = 22018; // one byte a pixel
        sheet.decodeBuffer = new byte[80 * 80];
        sheet.decodeBuffer[80 * 80 - 1] = 1;
        Method encode = PngSpriteSheet.class.getDeclaredMethod("encodePng", int.class, int.class, int.class);
        encode.setAccessible(true);
        byte[] png = (byte[]) encode.invoke(sheet, 0, 0, 0);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(80, image.getWidth());
        assertEquals(80, image.getHeight());
        assertEquals(0xFF0000, image.getRGB(79, 79) & 0xFFFFFF);
        assertEquals(0, image.getRGB(78, 79) & 0xFFFFFF);
    }
}
