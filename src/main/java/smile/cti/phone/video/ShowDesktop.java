package smile.cti.phone.video;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

public class ShowDesktop {

    /**
     * Captures the screen from its top-left corner at the toolkit's screen size and scales it into
     * width x height. Returns 3 bytes per pixel, row by row from the top.
     */
    static public byte[] getImage(int width, int height) throws Exception {
        int[] arrData;
        BufferedImage screen, scaled;
        Graphics2D g2;
        Rectangle captureSize;
        Dimension screenSize;

        Robot robot = new Robot() ;

        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        captureSize = new Rectangle(0, 0, screenSize.width, screenSize.height);
        screen = robot.createScreenCapture(captureSize);   // Screen capture

        double orgRatio = captureSize.getWidth() / captureSize.getHeight() ;  //Original aspect ratio
        double destRatio =  (double) width / (double) height;   //Destination aspect ratio
        int yOffset = 0 , xOffset = 0 , yImg = height , xImg = width ;
        // Screens wider in ratio than the destination keep the full width and are centred
        // vertically: 1920x1080 into 320x320 gives a 180-pixel-high image 70 pixels down. Other
        // screens keep the full height and are centred horizontally. A square screen is
        // stretched, and unfilled edges stay black.
        if(orgRatio != destRatio) {
            if (orgRatio != 1 && orgRatio > destRatio) {  //Screen wider than destination
                yImg = (int)((double) width / orgRatio) ;
                yOffset = (height - yImg) / 2 ;
            }
            else if (orgRatio != 1) {  //Screen narrower than destination
                xImg = (int)((double) height * orgRatio) ;
                xOffset = (width - xImg) / 2 ;
            }
        }

        scaled =  new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);//New blank image
        g2 = scaled.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(screen, xOffset, yOffset, xOffset+xImg , yOffset+ yImg , 0, 0, captureSize.width, captureSize.height, null);
        g2.dispose();

        arrData = scaled.getRGB(0, 0, width, height, null, 0, width);  //Contains the captured pixels
        byte[] data = new byte[3 * arrData.length];

        int j=0;
        // Bytes go out blue, green, red for each pixel, low byte of the packed int first, and
        // alpha is dropped.
        for(int i=0; i<arrData.length; i++)
        {
            data[j++] = (byte) arrData[i];
            data[j++] = (byte) (arrData[i] >> 8);
            data[j++] = (byte) (arrData[i] >> 16);
        }
        return data;
    }
}
