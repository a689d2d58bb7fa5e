package com.jalviria.fromfleetcloud.video;

import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the caller's part, with Robolectric standing in for the Android host. Not in the default test
 * run: start a fleet video server (README), then mvn test -Dtest=FleetLiveExample [-Dfleet.server=ADDRESS]
 */
@RunWith(RobolectricTestRunner.class)
public class FleetLiveExample {

    @Test
    public void showPictures() throws Exception {
        String serverIp = System.getProperty("fleet.server", "127.0.0.1");
        FleetLive live = new FleetLive("TRUCK-07", 1, serverIp, "user", "secret", "L");
        // waits until the server answers with the stream's first SPS
        int[] size = live.start();
        assertNotNull("no stream from " + serverIp, size);
        int width = size[0], height = size[1];
        System.out.println("stream from " + serverIp + ": " + width + "x" + height);

        for (int picture = 1; picture <= 3; picture++) {
            int[] pixels = live.getVideoImage();
            assertNotNull("no picture " + picture, pixels);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            File file = new File("target/picture-" + picture + ".png");
            ImageIO.write(image, "png", file);
            System.out.printf("picture %d: %dx%d, pixel (0,0) #%08X, centre #%08X, written to %s%n", picture, width,
                    height, pixels[0], pixels[height / 2 * width + width / 2], file);
        }
        live.stop();
    }
}
