/*
 * Loads and caches the game's images by index into imagePaths, and draws cars and numbers with
 * them. getImage, loadImage and unloadImage share the images array, so each path is loaded at most
 * once until it is unloaded. loadSprites builds twelve recoloured car sprites, four car sheets
 * times three channel orders, greys all but the selected car, and preloads images used in a race.
 * drawSprite picks one of those sprites for a car and uses its angle to choose a Sprite transform
 * and offset. drawNumber cuts single digits out of a strip of glyphs, and tintImages writes a
 * colour-shifted copy of one image into another slot.
 */
package com.dalritix.mm3.mobiles.nokia6600;

import com.dalritix.game.Midtown;
import com.dalritix.game.Orientation;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageLoader
{
    /**
     * One slot per entry of imagePaths; null means the image is not loaded or has been unloaded.
     */
    private static Image[] images;
    private static final String[] imagePaths =
    {
        "/res/intro1.png",
        "/res/intro2.png",
        "/res/intro3.png",
        "/res/splash.jpg",
        "/res/car_mini.png",
        "/res/car_ambulance.png",
        "/res/car_avalanche.png",
        "/res/car_majestic.png",
        "/res/car_mini2.png",
        "/res/car_ambulance2.png",
        "/res/car_avalanche2.png",
        "/res/car_majestic2.png",
        "/res/car_mini3.png",
        "/res/car_ambulance3.png",
        "/res/car_avalanche3.png",
        "/res/car_majestic3.png",
        "/res/tiles_commun.png",
        "/res/tiles_map1.png",
        "/res/tiles_map2.png",
        "/res/tiles_map3.png",
        "/res/tiles_map4.png",
        "/res/tiles_top_half.png",
        "/res/speed_bar.png",
        "/res/speed_unit.png",
        "/res/stopwatch.png",
        "/res/yellow_digits.png",
        "/res/time_separator.png",
        "/res/pedestrian.png",
        "/res/checkpoint.png",
        "/res/checkpoint2.png",
        "/res/checkpoint3.png",
        "/res/breakables.png",
        "/res/traffic_lights.png",
        "/res/checkpoint_icon.png",
        "/res/arrows.png",
        "/res/menu_tiles.png",
        "/res/map_preview.png",
        "/res/pattern.png",
        "/res/boat.png",
        "/res/tires.png",
        "/res/crash.png",
        "/res/preview_mini.png",
        "/res/preview_ambulance.png",
        "/res/preview_avalanche.png",
        "/res/preview_majestic.png",
        "/res/mathilda.png",
        "/res/amelie.png",
        "/res/menu_back1.png",
        "/res/menu_back2.png",
        "/res/logo.png",
        "/res/icones_race.png",
        "/res/icones_mode.png",
        "/res/minimap_arrows.png",
        "/res/car_arrows.png"
    };
    /**
     * The slot index is filter * 4 + (sheet index - 4), as filled by loadSprites.
     */
    private static final Sprite[] sprites = new Sprite[12];
    /**
     * Indexed by car angle 0..15. Each value is a Sprite transform constant, such as 0 for
     * TRANS_NONE and 2 for TRANS_MIRROR.
     */
    private static final int[] spriteFrames;
    /**
     * Per-angle shifts that move the wanted 18-pixel pose of the strip under the 18 by 18 clip.
     */
    private static final int[] offsetX;
    private static final int[] offsetY;

    public static Image getImage(int index)
    {
        // If loading fails, the slot stays null, the alert is shown and null is returned.
        if (images[index] == null)
        {
            loadImage(index);
        }

        return images[index];
    }

    public static Sprite createSprite(int texIndex, int filter, int num)
    {
        String path = imagePaths[texIndex];
        // Every sheet except the one named by num is greyed.
        boolean darken = texIndex != num;
        Sprite result = null;

        try
        {
            Image source = Image.createImage(path);
            // 54 by 18 pixels: the top-left strip of the sheet, which holds three 18-pixel poses.
            int[] pixels = new int[972];

            source.getRGB(pixels,
                          0,
                          54,
                          0,
                          0,
                          54,
                          18);

            for (int i = 0; i < pixels.length; ++i)
            {
                // opaque magenta marks transparent pixels
                if (pixels[i] == -65281)
                {
                    pixels[i] = 0;
                }
                else
                {
                    int r = (pixels[i] & 16711680) >> 16;
                    int g = (pixels[i] & 65280) >> 8;
                    int b = pixels[i] & 255;
                    // The alpha bits are kept so the rebuilt pixel has its original opacity.
                    int a = pixels[i] & ~16777215;

                    if (darken)
                    {
                        // blend each channel halfway toward grey
                        int v = (r + g + b) / 3;
                        // For example, red 200, green 100 and blue 0 give a grey of 100, and then
                        // 150, 100 and 50.
                        r = (r + v) / 2;
                        g = (g + v) / 2;
                        b = (b + v) / 2;
                    }

                    // swap colour channels to make the colour variants
                    switch (filter)
                    {
                        // Filter 0 keeps the order, 1 swaps red and green, 2 swaps red and blue,
                        // and 3 swaps green and blue. Any other value leaves the source pixel as
                        // read, without greying.
                        case 0:
                            pixels[i] = r << 16 | g << 8 | b | a;
                            break;
                        case 1:
                            pixels[i] = g << 16 | r << 8 | b | a;
                            break;
                        case 2:
                            pixels[i] = b << 16 | g << 8 | r | a;
                            break;
                        case 3:
                            pixels[i] = r << 16 | b << 8 | g | a;
                    }
                }
            }

            // Alpha processing is on, so the zeroed magenta pixels come out transparent.
            Image img = Image.createRGBImage(pixels,
                                             54,
                                             18,
                                             true);
            result = new Sprite(img);
        }
        catch (IOException ex)
        {
            Midtown.showAlert("Images",
                              ex.getMessage() + " - " + path);
        }

        // This also runs on failure, after the alert is shown; null is then returned.
        System.gc();

        return result;
    }

    public static final void drawSprite(Graphics g,
                                        Orientation car,
                                        int x,
                                        int y,
                                        int width,
                                        int height)
    {
        int direction = car.angle;

        if (car.isBlocked())
        {
            // A blocked car is drawn 7 pixels lower, and the visibility test below uses the moved
            // y.
            y += 7;
        }

        int frame = spriteFrames[direction];

        // Only cars overlapping the width by height area are drawn. The clip stays set after
        // return.
        if (x > -18 && x < width && y > -18 && y < height)
        {
            g.setClip(x,
                      y,
                      18,
                      18);
            // car.spriteIndex must be 4..15 to index the 12 sprites.
            Sprite sprite = sprites[car.spriteIndex - 4];
            sprite.setTransform(frame);
            sprite.setPosition(x - offsetX[car.angle],
                                        y - offsetY[car.angle]);
            sprite.paint(g);
        }
    }

    public static void tintImages()
    {
        // Slot 47 is read and the shifted copy goes to slot 48. Because loadImage skips filled
        // slots, getImage(48) then returns this copy until unloadImage clears it.
        Image lightsImg = getImage(47);
        int width = lightsImg.getWidth();
        int height = lightsImg.getHeight();
        int[] pixels = new int[width * height];

        lightsImg.getRGB(pixels,
                         0,
                         width,
                         0,
                         0,
                         width,
                         height);

        int hueOffset = 15;

        for (int i = 0; i < pixels.length; ++i)
        {
            int a = pixels[i] >> 24;
            int r = (pixels[i] & 16711680) >> 16;
            int g = (pixels[i] & 65280) >> 8;
            int b = pixels[i] & 255;
            // Each channel gains 15 modulo 255, so 250 becomes 10. The alpha byte, shifted back by
            // 24, is unchanged.
            pixels[i] = (a << 24)
                        + (((r + hueOffset) % 255) << 16)
                        + (((g + hueOffset) % 255) << 8)
                        + ((b + hueOffset) % 255);
        }

        // Alpha processing is off, so the copy is drawn fully opaque.
        images[48] = Image.createRGBImage(pixels,
                                          width,
                                          height,
                                          false);
    }

    public static void loadImage(int index)
    {
        if (images[index] != null)
        {
            return;
        }

        String path = imagePaths[index];

        try
        {
            images[index] = Image.createImage(path);
        }
        catch (IOException ex)
        {
            Midtown.showAlert("Images",
                              ex.getMessage() + " - " + path);
        }
    }

    public static void unloadImage(int index)
    {
        // The next getImage for this index loads the file again.
        images[index] = null;
    }

    public static void drawNumber(Graphics g,
                                  int value,
                                  int x,
                                  int y,
                                  int imgIndex,
                                  int digitWidth,
                                  int digitCount,
                                  boolean padZeros)
    {
        Image img = getImage(imgIndex);
        int totalWidth = digitCount * digitWidth;
        g.setClip(x,
                  y,
                  totalWidth,
                  img.getHeight());
        // x starts at the right edge of the field, and each digit steps left by digitWidth - 1, so
        // neighbouring digits overlap by one pixel.
        x += totalWidth - 1;

        int digits = 0;

        // digits are drawn right to left from a horizontal strip of glyphs
        do
        {
            // Because of the do-while, a value of 0 still draws one digit.
            int digit = value % 10;
            value /= 10;
            x -= digitWidth - 1;
            ++digits;
            g.setClip(x,
                      y,
                      digitWidth,
                      img.getHeight());
            // Anchor 20 is TOP | LEFT. Shifting the strip left by digit * digitWidth puts that
            // glyph under the clip. For example, value 305 with digitWidth 8 and digitCount 4 at x
            // 0 clips the 5 at 24 with the strip at -16, then draws 0 at 17 and 3 at 10.
            g.drawImage(img,
                        x - digit * digitWidth,
                        y,
                        20);
        }
        while (value > 0);

        if (padZeros)
        {
            for (int i = digits; i < digitCount; ++i)
            {
                // Padding draws the strip unshifted, so glyph 0 fills each remaining place. With
                // 305 in four places, one 0 lands at x 3.
                x -= digitWidth - 1;
                g.setClip(x, y, digitWidth, img.getHeight());
                g.drawImage(img, x, y, 20);
            }
        }
    }

    public static void loadSprites(int num)
    {
        sprites[0] = createSprite(4,
                                  0,
                                  num);
        sprites[1] = createSprite(5,
                                  0,
                                  num);
        sprites[2] = createSprite(6,
                                  0,
                                  num);
        sprites[3] = createSprite(7,
                                  0,
                                  num);
        sprites[4] = createSprite(4,
                                  1,
                                  num);
        sprites[5] = createSprite(5,
                                  1,
                                  num);
        sprites[6] = createSprite(6,
                                  1,
                                  num);
        sprites[7] = createSprite(7,
                                  1,
                                  num);
        sprites[8] = createSprite(4,
                                  2,
                                  num);
        sprites[9] = createSprite(5,
                                  2,
                                  num);
        sprites[10] = createSprite(6,
                                   2,
                                   num);
        sprites[11] = createSprite(7,
                                   2,
                                   num);
        // Later getImage calls for these indices find the images already cached.
        loadImage(16);
        loadImage(21);
        loadImage(22);
        loadImage(24);
        loadImage(25);
        loadImage(26);
        loadImage(27);
        loadImage(28);
        loadImage(29);
        loadImage(30);
        loadImage(31);
        loadImage(32);
        loadImage(33);
        loadImage(34);
        loadImage(38);
        loadImage(39);
        loadImage(40);
        loadImage(53);
        System.gc();
        System.gc();
    }

    static
    {
        // Every slot starts null, so each image is loaded on first use.
        images = new Image[imagePaths.length];

        for (int i = 0; i < imagePaths.length; ++i)
        {
            images[i] = null;
        }

        int[] frames =
        {
            0,
            0,
            0,
            7,
            6,
            6,
            6,
            2,
            3,
            3,
            3,
            4,
            5,
            5,
            5,
            1
        };
        spriteFrames = frames;
        int[] xOffsets =
        {
            0,
            18,
            36,
            0,
            0,
            0,
            0,
            18,
            36,
            18,
            0,
            0,
            0,
            0,
            0,
            18
        };
        offsetX = xOffsets;
        // Nonzero y offsets occur only for angles whose transform rotates by 90 or 270 degrees,
        // where the strip stands upright.
        int[] yOffsets =
        {
            0,
            0,
            0,
            18,
            36,
            18,
            0,
            0,
            0,
            0,
            0,
            18,
            0,
            18,
            36,
            0
        };
        offsetY = yOffsets;
    }
}
