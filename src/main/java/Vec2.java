public final class Vec2 {

    public static final void set(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final void sub(int[] out, int[] a, int[] b) {
        // Temporaries let out be the same array as a or b.
        int x = a[0] - b[0];
        int y = a[1] - b[1];
        out[0] = x;
        out[1] = y;
    }

    public static final void add(int[] out, int[] a, int[] b) {
        int x = a[0] + b[0];
        int y = a[1] + b[1];
        out[0] = x;
        out[1] = y;
    }

    public static final void copy(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static final void zero(int[] v) {
        v[0] = 0;
        v[1] = 0;
    }

    public static final int dot(int[] a, int[] b) {
        // Both inputs are x1024, so >> 10 keeps the result x1024: (1024, 0) by (512, 0) gives 512.
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 10);
    }

    public static final int length(int[] v) {
        // Map-sized fixed point vectors pass 2^31 when squared.
        return (int) Math.sqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
    }

    public static final void normalize(int[] out, int[] v) {
        int len = length(v);
        // A zero vector yields zero instead of dividing by zero.
        if (len == 0) {
            zero(out);
        } else {
            divide(out, v, len);
        }
    }

    public static final void divide(int[] out, int[] v, int d) {
        // The result is x1024: (3072, 4096) over length 5120 gives (614, 819), truncated.
        out[0] = (int) (((long) v[0] << 10) / d);
        out[1] = (int) (((long) v[1] << 10) / d);
    }

    public static final void scale(int[] out, int[] v, int k) {
        // k is x1024, so 512 halves the vector.
        out[0] = (int) ((long) v[0] * k >> 10);
        out[1] = (int) ((long) v[1] * k >> 10);
    }

    /**
     * Non-zero when p lies inside or on the convex polygon poly[0..n): every edge sees p on the
     * same side, whichever way the polygon winds.
     */
    public static final int isInside(int[] p, int[][] poly, int n) {
        // Fewer than three vertices enclose nothing.
        if (n < 3) {
            return 0;
        }
        boolean left = false;
        boolean right = false;
        for (int j = 0; j < n; j++) {
            int[] v0 = poly[j];
            int[] v1 = poly[j + 1 < n ? j + 1 : 0];
            long cross = (long) (v1[0] - v0[0]) * (p[1] - v0[1])
                    - (long) (v1[1] - v0[1]) * (p[0] - v0[0]);
            if (cross > 0) {
                left = true;
            } else if (cross < 0) {
                right = true;
            }
        }
        return left && right ? 0 : 1;
    }

    /**
     * Crossing of the lines a0-a1 and b0-b1: out[0] = t along a, out[1] = u along b, both x1024.
     * False for parallel lines; the caller checks that both lie in 0..1024.
     */
    public static final boolean segmentIntersect(int[] out, int[] a0, int[] a1, int[] b0, int[] b1) {
        long rx = a1[0] - a0[0];
        long ry = a1[1] - a0[1];
        long sx = b1[0] - b0[0];
        long sy = b1[1] - b0[1];
        long den = rx * sy - ry * sx;
        if (den == 0) {
            return false;
        }
        long qx = b0[0] - a0[0];
        long qy = b0[1] - a0[1];
        // Cramer's rule; t = 1024 lands on a1, and u = 1024 on b1.
        out[0] = (int) (((qx * sy - qy * sx) << 10) / den);
        out[1] = (int) (((qx * ry - qy * rx) << 10) / den);
        return true;
    }

    /**
     * Roots of a t^2 + b t + c = 0 as x1024 fractions, in either order. False when a is 0 or
     * there is no real root.
     */
    public static final boolean solveQuadratic(int[] out, int a, int b, int c) {
        if (a == 0) {
            return false;
        }
        long disc = (long) b * b - 4L * a * c;
        if (disc < 0) {
            return false;
        }
        // For a 1, b -3, c 2: disc 1, giving 1024 and 2048, that is t = 1 and t = 2. A negative a
        // swaps the order.
        long root = (long) Math.sqrt(disc);
        long den = 2L * a;
        out[0] = (int) (((-b - root) << 10) / den);
        out[1] = (int) (((-b + root) << 10) / den);
        return true;
    }
}
