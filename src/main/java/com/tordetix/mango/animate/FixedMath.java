/*
 * Integer-only math helpers: sine and cosine by whole degrees from a lookup table, a stepped
 * arctangent, integer square root, gcd, rounding division, big-endian byte reads and rectangle
 * tests. Rectangles are x, y, width, height, passed as four ints or as an int[4].
 */
package com.tordetix.mango.animate;

public class FixedMath
{
    /**
     * Pi multiplicado por 10000
     */
    public static final int piScaled = 31416;
    /**
     * sinDeg reads this by angle in degrees from 0 to 90 and mirrors or negates it for the other
     * quadrants, so every result shares the scale of the last entry, 10000.
     */
    public static final int[] sineTable =
    {
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079,
        2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067,
        4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878,
        6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431,
        7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660,
        8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511,
        9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945,
        9962, 9976, 9986, 9994, 9998, 10000
    };

    /**
     * Arco-tangente aproximado em graus (passos de 10) para uma tangente escalada por 100
     */
    public static int atanDeg(int tan)
    {
        int sign;
        if (tan > 0)
        {
            sign = 1;
        }
        else
        {
            sign = -1;
        }
        int abs = tan * sign;
        int degree;
        // Bands are tested from the largest down; e.g. tan 150 first passes 142 and gives 60, -150
        // gives -60, and any magnitude up to 8, zero included, gives 0.
        if (abs > 1143)
        {
            degree = 89;
        }
        else if (abs > 373)
        {
            degree = 80;
        }
        else if (abs > 214)
        {
            degree = 70;
        }
        else if (abs > 142)
        {
            degree = 60;
        }
        else if (abs > 99)
        {
            degree = 50;
        }
        else if (abs > 70)
        {
            degree = 40;
        }
        else if (abs > 46)
        {
            degree = 30;
        }
        else if (abs > 26)
        {
            degree = 20;
        }
        else
        {
            if (abs <= 8)
            {
                return 0;
            }
            degree = 10;
        }
        return degree * sign;
    }

    public static int sinDeg(int i)
    {
        if (i < 0)
        {
            // Adds enough whole turns to make a negative angle non-negative, e.g. -30 becomes 330,
            // which falls in the last quadrant and returns -sineTable[30].
            i += (-i / 360 + 1) * 360;
        }
        i %= 360;
        if (i >= 0 && i <= 90)
        {
            return sineTable[i];
        }
        else if (i > 90 && i <= 180)
        {
            return sineTable[180 - i];
        }
        else if (i > 180 && i <= 270)
        {
            return -sineTable[i - 180];
        }
        else if (i > 270 && i < 360)
        {
            return -sineTable[360 - i];
        }
        return 0;
    }

	/**
	 * Cosseno a partir da tabela de senos
	 */
	public static int cosDeg(int degree)
	{
		// e.g. cosDeg(0) reads sinDeg(90), the last table entry.
		return sinDeg(90 - degree);

	}

    public static int distance(int ax, int ay, int bx, int by)
    {
        int dx = bx - ax;
        int dy = by - ay;

        // Floor of the Euclidean distance, e.g. (0,0) to (3,4) gives isqrt(25) = 5.
        return (int)isqrt(dx * dx + dy * dy);
    }

    public static int gcd(int i, int j)
    {
        if (i == 0)
        {
            return j;
        }
        if (j == 0)
        {
            return i;
        }
        int temp;
        // Puts the smaller value in i before Euclid's loop; e.g. gcd(18, 12) swaps to 12 and 18,
        // then 18 % 12 = 6 and 12 % 6 = 0, returning 6.
        if (i >= j)
        {
            temp = i;
            i = j;
            j = temp;
        }
        while (i != 0)
        {
            temp = j % i;
            j = i;
            i = temp;
        }

        return j;
    }

    public static int readIntBE(byte[] b, int ofs)
    {
        // Masking each byte with 0xFF stops sign extension before it is shifted into place, most
        // significant first.
        return (b[ofs] & 0xFF) << 24 | (b[ofs + 1] & 0xFF) << 16 |
               (b[ofs + 2] & 0xFF) << 8 | (b[ofs + 3] & 0xFF);
    }

    public static short readShortBE(byte[] b, int ofs)
    {
        return (short)((b[ofs] & 0xFF) << 8 | (b[ofs + 1] & 0xFF));
    }

    public static void mergeRect(int[] rect, int[] newRect)
    {
        // A zero width marks an empty rectangle: an empty newRect changes nothing, and an empty
        // rect takes a copy of newRect.
        if (newRect[2] == 0) {
            return;
        }
        if (rect[2] == 0)
        {
            rect[0] = newRect[0];
            rect[1] = newRect[1];
            rect[2] = newRect[2];
            rect[3] = newRect[3];
        }
        else
        {
            // Otherwise rect becomes the bounding box of both, e.g. {0,0,10,10} with {5,5,10,10}
            // gives {0,0,15,15}.
            int verifX1 = rect[0] < newRect[0] ? rect[0] : newRect[0];
            int verifY1 = rect[1] < newRect[1] ? rect[1] : newRect[1];

            int verifX2 = rect[0] + rect[2] > newRect[0] + newRect[2] ?
                          rect[0] + rect[2] : newRect[0] + newRect[2];
            int verifY2 = rect[1] + rect[3] > newRect[1] + newRect[3] ?
                          rect[1] + rect[3] : newRect[1] + newRect[3];

            rect[0] = verifX1;
            rect[1] = verifY1;
            rect[2] = verifX2 - verifX1;
            rect[3] = verifY2 - verifY1;
        }
    }

    public static boolean containsRect(int x1, int y1, int w1, int h1,
                                int x2, int y2, int w2, int h2)
    {
        return x1 <= x2 && x1 + w1 >= x2 + w2 &&
               y1 <= y2 && y1 + h1 >= y2 + h2;
    }

    public static boolean containsPoint(int x1, int y1, int w, int h,
                                 int pX, int pY)
    {
        // Edges are inclusive, so a point exactly on the right or bottom border counts.
        return x1 <= pX && x1 + w >= pX &&
                y1 <= pY && y1 + h >= pY;
    }

    public static boolean containsPointInRect(int px, int py, int[] rect)
    {
        return rect[0] <= px && rect[0] + rect[2] >= px &&
                rect[1] <= py && rect[1] + rect[3] >= py;
    }

    public static boolean intersects(int x1, int y1, int w, int h,
                              int x2, int y2, int w1, int h1)
    {
        // Strict comparisons mean rectangles that only touch do not intersect; e.g. x1 0, w 10, x2
        // 10 fails 10 > 10.
        return w + x1 > x2 && x1 < x2 + w1 &&
               h + y1 > y2 && y1 < y2 + h1;
    }

    public static boolean overlaps(int[] rect1, int[] rect2)
    {
        return intersects(rect1[0], rect1[1], rect1[2], rect1[3],
                          rect2[0], rect2[1], rect2[2], rect2[3]);
    }

    /**
     * Algoritmo de arredondamento
     */
    public static int divRound(int x, int y)
    {
        // Rounds the remainder half up: 7 / 2 gives 3 with remainder 1, and 1 >= 2 / 2 returns 4.
        // A y of 0 throws ArithmeticException.
        int result = x / y;
        x %= y;
        if (x >= (y / 2))
        {
            return result + 1;
        }
        return result;
    }

    public static long isqrt(long n)
    {
        long root = 0L;
        // Floor square root found digit by digit in base 4, with bit dropping two places per step;
        // a negative n never passes n >= trial, so it yields 0.
        for (long bit = 0x4000000000000000L; bit > 0L; bit >>= 2)
        {
            long trial = root + bit;
            if (n >= trial)
            {
                n -= trial;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
        }
        return root;
    }
}
