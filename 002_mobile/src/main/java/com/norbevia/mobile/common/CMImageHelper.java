package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.VMColor;

public class CMImageHelper {

    /**
     * Shrink an image by using a smaller buffer. This save more memory but does
     * not give the best quality when we shrink the image.
     * 
     * @param cxSource The width of the source image.
     * @param cySource The height of the source image.
     * @param source The source image data.
     * @param cxDest The width of the destination image.
     * @param cyDest The height of the destination image.
     * @param dest The destination image data.
     */
    static public void shrinkImageUsingLessMemory(int cxSource, int cySource, IVMImage source, int cxDest, int cyDest, IVMImage dest)
    {
        // Each destination pixel averages a box roughly twice the scale factor wide. For example a
        // scale of 3.0 gives half = 2 and box = 4.
        double factorX = (double) cxSource / (double) cxDest;
        int cxSourceBoxHalf = (int)(factorX / 2.0 + 1);
        int cxSourceBox = 2 * cxSourceBoxHalf;

        double factorY = (double) cySource / (double) cyDest;
        int cySourceBoxHalf = (int)(factorY / 2.0 + 1);
        int cySourceBox = 2 * cySourceBoxHalf;

        int[] sourceRGB = new int[cxSourceBox * cySourceBox];
        int[] destRGB = new int[cxDest];
        for (int y = 0; y < cyDest; ++y)
        {
            for (int x = 0; x < cxDest; ++x)
            {
                // The box is clamped at 0 but not at the far edge. onImageGetRGB receives the full
                // box size every time.
                int startX = (int) (x * factorX) - cxSourceBoxHalf;
                startX = (startX < 0) ? 0 : startX;
                int startY = (int) (y * factorY) - cySourceBoxHalf;
                startY = (startY < 0) ? 0 : startY;
                source.onImageGetRGB(sourceRGB, 0, cxSourceBox, startX, startY, cxSourceBox, cySourceBox);
                destRGB[x] = findAverageColor(sourceRGB, cxSourceBox, 0, 0, cxSourceBox, cySourceBox);
            }
            dest.onImageSetRGB(destRGB, 0, cxDest, 0, y, cxDest, 1);
        }
    }

    /**
     * Shrink an image using average color from the grids.
     * 
     * @param cxSource The width of the source image.
     * @param cySource The height of the source image.
     * @param source The source image data.
     * @param cxDest The width of the destination image.
     * @param cyDest The height of the destination image.
     * @param dest The destination image data.
     */
    static public void shrinkImage(int cxSource, int cySource, IVMImage source, int cxDest, int cyDest, IVMImage dest)
    {
        // The horizontal factor is also used for rows, so it assumes both axes shrink by the same
        // ratio.
        double factor = (double) cxSource / (double) cxDest;
        int cySourceRow = (int) (factor + 1);
        int[] sourceRGB = new int[cySourceRow * cxSource];
        int[] destRGB = new int[cxDest];

        int yStart = -1;
        int yStop = -1;
        double yStopD = -factor / 2;

        for (int y = 0; y < cyDest; ++y)
        {
            int lastUsedX = -1;
            int xStart = -1;
            int xStop = -1;
            double xStopD = -factor / 2;

            yStart = yStop + 1;
            yStopD += factor;
            // Each band ends one pixel past its fractional stop and starts after the previous
            // band, so bands never overlap. For example a factor of 2.0 gives rows 0-1, 2-3 and so
            // on, clamped to the last row.
            yStop = Math.min(cySource - 1, (int) yStopD + 1);

            if (yStart > yStop)
            {
                continue;
            }

            int cyRow = yStop - yStart + 1;

            source.onImageGetRGB(sourceRGB, 0, cxSource, 0, yStart, cxSource, cyRow);

            for (int x = 0; x < cxDest; ++x)
            {
                xStart = xStop + 1;
                xStopD += factor;
                xStop = Math.min(cxSource - 1, (int) xStopD + 1);

                if (xStart > xStop)
                {
                    continue;
                }

                lastUsedX = x;

                // find the RGB
                int average = findAverageColor(sourceRGB, cxSource, xStart, 0, xStop - xStart + 1, cyRow);

                destRGB[x] = average;
            }

            // Columns past the last source pixel fill with the default background colour instead
            // of holding stale values from the previous row.
            for (int x = (lastUsedX + 1); x < cxDest; ++x)
            {
                destRGB[x] = VMColor.DEFAULT_BACK_COLOR;
            }

            dest.onImageSetRGB(destRGB, 0, cxDest, 0, y, cxDest, 1);
        }
    }

    /**
     * Enlarge an image using the resizeImage 
     * 
     * @param cxSource The width of the source image.
     * @param cySource The height of the source image.
     * @param source The source image data.
     * @param cxDest The width of the destination image.
     * @param cyDest The height of the destination image.
     * @param dest The destination image data.
     */
    static public void enlargeImage(int cxSource, int cySource, IVMImage source, int cxDest, int cyDest, IVMImage dest)
    {
        resizeImage(cxSource, cySource, source, cxDest, cyDest, dest);
    }

    /**
     * Averages each 8-bit channel of a 0xRRGGBB block, with stride scanLength. Alpha is dropped,
     * and cx*cy must be greater than zero.
     */
    private static int findAverageColor(int[] rgb, int scanLength, int x, int y, int cx, int cy)
    {
        int totalr = 0;
        int totalg = 0;
        int totalb = 0;

        for (int dy = 0; dy < cy; ++dy)
        {
            int index = (y + dy) * scanLength + x;
            for (int dx = 0; dx < cx; ++dx)
            {
                int color = rgb[index];
                ++index;
                totalb += color & 0xFF;
                color >>= 8;
                totalg += color & 0xFF;
                color >>= 8;
                totalr += color & 0xFF;
            }
        }

        int count = cx * cy;
        int average = ((totalr / count) & 0xFF);
        average <<= 8;
        average |= ((totalg / count) & 0xFF);
        average <<= 8;
        average |= ((totalb / count) & 0xFF);

        return average;
    }

    /**
     * Nearest-neighbour scaling using Bresenham-style counters. Each source row is emitted
     * floor-many times, with totals cyDest/cySource, and likewise for columns. This works for
     * enlarging and for shrinking.
     */
    private static void resizeImage(int cxSource, int cySource, IVMImage source, int cxDest, int cyDest, IVMImage dest)
    {
        int[] sourceRGB = new int[cxSource];
        int[] destRGB = new int[cxDest];

        // y direction
        int rz = 0, dy = 0;
        for (int y = 0; y < cySource; y++)
        {
            source.onImageGetRGB(sourceRGB, 0, cxSource, 0, y, cxSource, 1);

            rz += cyDest;
            while (rz >= cySource)
            {
                // x direction
                int cz = 0, dx = 0;
                for (int x = 0; x < cxSource; ++x)
                {
                    // find number of close spots should be in the destination
                    cz += cxDest;
                    while (cz >= cxSource)
                    {
                        // copy pixel to destination
                        destRGB[dx] = sourceRGB[x];
                        ++dx;
                        cz -= cxSource;     // reduce counter
                    }
                }

                dest.onImageSetRGB(destRGB, 0, cxDest, 0, dy, cxDest, 1);
                dy++;

                rz -= cySource;     // reduce counter
            }
        }
    }
}
