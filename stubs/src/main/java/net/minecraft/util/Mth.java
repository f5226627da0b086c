// Stand-in for Minecraft: math helpers (floor, clamp, lerp, trig, hashing).
package net.minecraft.util;

import java.util.UUID;

public final class Mth {
    private Mth() {}

    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    /**
     * Exact sine and cosine through Math for both overloads; Minecraft reads both from a
     * 65536-entry sine table, so results, and anything built on them, can differ slightly from the
     * game's.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float sin(double v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float cos(double v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static long ceilLong(double v) { return (long) Math.ceil(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double clampedLerp(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }
    public static float clampedLerp(float a, float b, float t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int lerpInt(float t, int a, int b) { return a + floor(t * (float) (b - a)); }
    public static double lerp2(double tx, double ty, double a, double b, double c, double d) { return lerp(ty, lerp(tx, a, b), lerp(tx, c, d)); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }
    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }
    public static double clampedMap(double v, double a, double b, double c, double d) { return clampedLerp(c, d, inverseLerp(v, a, b)); }
    public static float clampedMap(float v, float a, float b, float c, float d) { return clampedLerp(c, d, inverseLerp(v, a, b)); }
    public static double map(double v, double a, double b, double c, double d) { return lerp(inverseLerp(v, a, b), c, d); }
    public static float map(float v, float a, float b, float c, float d) { return lerp(inverseLerp(v, a, b), c, d); }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }
    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }
    public static boolean isMultipleOf(int a, int b) { return a % b == 0; }
    public static int wrapDegrees(int v) { int r = v % 360; if (r >= 180) r -= 360; if (r < -180) r += 360; return r; }
    public static float wrapDegrees(float v) { float r = v % 360.0F; if (r >= 180.0F) r -= 360.0F; if (r < -180.0F) r += 360.0F; return r; }
    public static double wrapDegrees(double v) { double r = v % 360.0; if (r >= 180.0) r -= 360.0; if (r < -180.0) r += 360.0; return r; }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }
    public static float approach(float v, float target, float step) { step = Math.abs(step); return v < target ? clamp(v + step, v, target) : clamp(v - step, target, v); }
    public static float approachDegrees(float v, float target, float step) { float d = degreesDifference(v, target); return approach(v, v + d, step); }
    public static int sign(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }
    public static int smallestEncompassingPowerOfTwo(int v) { int i = v - 1; i |= i >> 1; i |= i >> 2; i |= i >> 4; i |= i >> 8; i |= i >> 16; return i + 1; }
    public static boolean isPowerOfTwo(int v) { return v != 0 && (v & v - 1) == 0; }
    public static int ceillog2(int v) { v = isPowerOfTwo(v) ? v : smallestEncompassingPowerOfTwo(v); return Integer.numberOfTrailingZeros(v); }
    public static int log2(int v) { return ceillog2(v) - (isPowerOfTwo(v) ? 0 : 1); }
    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }
    public static double lengthSquared(double x, double y) { return x * x + y * y; }
    public static double length(double x, double y) { return Math.sqrt(lengthSquared(x, y)); }
    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }
    public static double length(double x, double y, double z) { return Math.sqrt(lengthSquared(x, y, z)); }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static int square(int v) { return v * v; }
    public static long square(long v) { return v * v; }
    /**
     * Exact Math.atan2; Minecraft approximates atan2 with lookup tables, so angles can differ
     * slightly from the game's.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static float invSqrt(float v) { return (float) (1.0 / Math.sqrt(v)); }
    public static double invSqrt(double v) { return 1.0 / Math.sqrt(v); }
    public static double absMax(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }
    public static int roundToward(int v, int interval) { return positiveCeilDiv(v, interval) * interval; }
    public static int positiveCeilDiv(int a, int b) { return -Math.floorDiv(-a, b); }
    public static int quantize(double v, int q) { return floor(v / q) * q; }
    public static long getSeed(int x, int y, int z) { long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y; l = l * l * 42317861L + l * 11L; return l >> 16; }
    public static UUID createInsecureUUID(net.minecraft.util.RandomSource random) {
        long a = random.nextLong() & -61441L | 16384L, b = random.nextLong() & 4611686018427387903L | Long.MIN_VALUE;
        return new UUID(a, b);
    }
    public static int murmurHash3Mixer(int v) { v ^= v >>> 16; v *= -2048144789; v ^= v >>> 13; v *= -1028477387; return v ^ v >>> 16; }
    public static long murmurHash3Mixer(long v) { v ^= v >>> 33; v *= -49064778989728563L; v ^= v >>> 33; v *= -4265267296055464877L; return v ^ v >>> 33; }
    /**
     * Uses the JDK's HSB conversion, which rounds each channel; Minecraft's own conversion
     * truncates, so a channel can come out one higher here.
     */
    public static int hsvToRgb(float h, float s, float v) { return java.awt.Color.HSBtoRGB(h, s, v) & 0xFFFFFF; }
    public static int hsvToArgb(float h, float s, float v, int alpha) { return alpha << 24 | hsvToRgb(h, s, v); }
    public static int color(float r, float g, float b) { return color(floor(r * 255.0F), floor(g * 255.0F), floor(b * 255.0F)); }
    public static int color(int r, int g, int b) { return (r << 8) + g << 8 | b; }
    public static float randomBetween(net.minecraft.util.RandomSource random, float min, float max) { return random.nextFloat() * (max - min) + min; }
    public static int randomBetweenInclusive(net.minecraft.util.RandomSource random, int min, int max) { return random.nextInt(max - min + 1) + min; }
    public static float nextFloat(net.minecraft.util.RandomSource random, float min, float max) { return min >= max ? min : random.nextFloat() * (max - min) + min; }
    public static double nextDouble(net.minecraft.util.RandomSource random, double min, double max) { return min >= max ? min : random.nextDouble() * (max - min) + min; }
    public static int nextInt(net.minecraft.util.RandomSource random, int min, int max) { return min >= max ? min : random.nextInt(max - min + 1) + min; }
}
