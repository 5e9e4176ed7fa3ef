// Renderer stand-in: under Robolectric android.graphics.Movie decodes nothing, so this shadow
// decodes the GIF's frames and delays with the JDK's image reader and draws the frame at setTime.
package com.pelteno.insider.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(Movie.class)
public class ShadowMovie {

    private BufferedImage[] frames;
    private int[] starts;
    private int duration;
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream inputStream) {
        try {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(inputStream));
            int count = reader.getNumImages(true);
            if (count == 0) {
                return null;
            }
            IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            BufferedImage canvas = new BufferedImage(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
                    Integer.parseInt(screen.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = canvas.createGraphics();
            Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            shadow.frames = new BufferedImage[count];
            shadow.starts = new int[count];
            for (int i = 0; i < count; i++) {
                IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode position = node(tree, "ImageDescriptor");
                IIOMetadataNode control = node(tree, "GraphicControlExtension");
                graphics.drawImage(reader.read(i), Integer.parseInt(position.getAttribute("imageLeftPosition")),
                        Integer.parseInt(position.getAttribute("imageTopPosition")), null);
                // Each frame is drawn over the ones before it and copied, with no GIF disposal
                // method applied, whereas Android's Movie, through Skia, clears or restores areas
                // as a frame's disposal asks.
                shadow.frames[i] = new BufferedImage(canvas.getColorModel(), canvas.copyData(null), false, null);
                shadow.starts[i] = shadow.duration;
                int delay = control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
                shadow.duration += delay > 0 ? delay : 100;
            }
            return movie;
        } catch (Exception e) {
            return null;
        }
    }

    private static IIOMetadataNode node(Object root, String name) {
        org.w3c.dom.NodeList nodes = ((IIOMetadataNode) root).getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (IIOMetadataNode) nodes.item(0);
    }

    @Implementation
    protected int width() {
        return frames[0].getWidth();
    }

    @Implementation
    protected int height() {
        return frames[0].getHeight();
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = Math.max(0, Math.min(relativeMilliseconds, duration));
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        int frame = 0;
        while (frame + 1 < starts.length && starts[frame + 1] <= time) {
            frame++;
        }
        BufferedImage image = frames[frame];
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        canvas.drawBitmap(Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888),
                x, y, null);
    }
}
