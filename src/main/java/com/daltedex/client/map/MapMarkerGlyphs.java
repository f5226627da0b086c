/*
 * Turns 9x9 character bitmaps into lists of filled rectangles once, when each enum constant is
 * built, and paints them as map marker glyphs in a chosen color. The constructor stamps an 'o'
 * outline one cell wide around every non-blank cell in an 11x11 grid, then collapses each row into
 * runs of equal tone, merging each run with an identical run directly above it. Painting maps each
 * tone to the base color, a lighter or darker blend of it, or a fixed outline color. Glyphs are
 * drawn either through a caller-supplied Painter in 0..1 coordinates or straight into the GUI
 * buffer at a pixel size.
 */
package com.daltedex.client.map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

public final class MapMarkerGlyphs {
    public enum Kind {
        SELF(new String[]{
                "....#....",
                "...#+#...",
                "...#+#...",
                "..#+++#..",
                "..##+##..",
                ".###.###.",
                ".##...##.",
                "##.....##",
                "........."
        }),
        TARGET(new String[]{
                "....#....",
                "..#####..",
                ".##...##.",
                ".#..#..#.",
                "##.#+#.##",
                ".#..#..#.",
                ".##...##.",
                "..#####..",
                "....#...."
        }),
        TARGET_PENDING(new String[]{
                ".........",
                "..##o##..",
                ".##ooo##.",
                ".#ooooo#.",
                ".ooooooo.",
                ".#ooooo#.",
                ".##ooo##.",
                "..##o##..",
                "........."
        }),
        CHANNEL_ACTIVE(new String[]{
                ".........",
                ".........",
                "...###...",
                "..#+++#..",
                "..#+++#..",
                "..#+++#..",
                "...###...",
                ".........",
                "........."
        }),
        CHANNEL_PENDING(new String[]{
                ".........",
                ".........",
                "...#o#...",
                "..#ooo#..",
                "..ooooo..",
                "..#ooo#..",
                "...#o#...",
                ".........",
                "........."
        }),
        ENTITY(new String[]{
                "...+++...",
                "..+###+..",
                "..+###+..",
                "...###...",
                ".+++++++.",
                ".+#####+.",
                ".#######.",
                "..##.##..",
                "..##.##.."
        }),
        HOSTILE(new String[]{
                "..+++++..",
                ".+#####+.",
                "+#######+",
                "##--#--##",
                "##--#--##",
                ".#######.",
                "..#---#..",
                "..#####..",
                "...###..."
        }),
        SABLE(new String[]{
                ".........",
                "....#....",
                "..#####..",
                ".#######.",
                "#########",
                ".#######.",
                "..#---#..",
                "..#---#..",
                "........."
        });

        /**
         * Rectangles in 0..1 fractions of the glyph square, each carrying one tone character; they
         * are built once per constant and are not modifiable.
         */
        private final List<Run> runs;

        Kind(String[] source) {
            // The 11x11 grid leaves one spare cell on each side of the 9x9 source, so the 3x3
            // outline stamp always stays inside the array; '\0' marks empty cells.
            char[][] pixels = new char[11][11];
            // The first pass stamps a 3x3 block of 'o' around every non-blank source cell; source
            // cell (x,y) maps to grid cell (x+1,y+1), so the block covers x..x+2 and y..y+2.
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    if (source[y].charAt(x) != '.') {
                        for (int dy = 0; dy <= 2; ++dy) {
                            for (int dx = 0; dx <= 2; ++dx) {
                                pixels[y + dy][x + dx] = 'o';
                            }
                        }
                    }
                }
            }
            // The second pass runs only after all stamping is done, so the original tones
            // overwrite outline cells wherever glyph cells touch; in the other order, a
            // neighbour's outline would cover glyph pixels.
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    if (source[y].charAt(x) != '.') {
                        pixels[y + 1][x + 1] = source[y].charAt(x);
                    }
                }
            }
            List<Run> rows = new ArrayList<>();
            for (int y = 0; y < 11; ++y) {
                int x = 0;
                // Each row is scanned into maximal runs of one character; for example, grid row
                // "..###......" yields runs [0,2), [2,5) and [5,11), and only the non-empty tone
                // is kept.
                while (x < 11) {
                    char tone = pixels[y][x];
                    int end = x + 1;
                    while (end < 11 && pixels[y][end] == tone) {
                        ++end;
                    }
                    if (tone != '\0') {
                        // Columns and rows are divided by 11, so a run over columns 2..5 on row 3
                        // becomes left 2/11, right 5/11, top 3/11 and bottom 4/11.
                        Run run = new Run(x / 11.0D, y / 11.0D, end / 11.0D, (y + 1) / 11.0D, tone);
                        int mergeIndex = -1;
                        // Searches backwards for a run with the same tone and horizontal extent
                        // whose bottom meets this run's top, and extends that run downward instead
                        // of adding a rectangle; exact double comparison works because both values
                        // come from the same integer divided by 11.0.
                        for (int index = rows.size() - 1; index >= 0; --index) {
                            Run previous = rows.get(index);
                            if (previous.tone == tone && previous.left == run.left
                                    && previous.right == run.right
                                    && previous.bottom == run.top) {
                                mergeIndex = index;
                                run = new Run(previous.left, previous.top, previous.right, run.bottom,
                                        tone);
                                break;
                            }
                        }
                        if (mergeIndex >= 0) {
                            rows.set(mergeIndex, run);
                        } else {
                            rows.add(run);
                        }
                    }
                    x = end;
                }
            }
            runs = List.copyOf(rows);
        }
    }

    /**
     * Receives one rectangle per run in glyph-relative 0..1 coordinates together with an ARGB
     * color; any scaling and placement are up to the implementation.
     */
    @FunctionalInterface
    public interface Painter {
        void fill(double left, double top, double right, double bottom, int color);
    }

    private record Run(double left, double top, double right, double bottom, char tone) {
    }

    private MapMarkerGlyphs() {
    }

    /**
     * Selected channels get the target glyphs and the rest get the smaller channel glyphs; active
     * picks the solid variant and inactive picks the 'o'-filled pending variant.
     */
    public static Kind channelKind(boolean selected, boolean active) {
        return selected
                ? (active ? Kind.TARGET : Kind.TARGET_PENDING)
                : (active ? Kind.CHANNEL_ACTIVE : Kind.CHANNEL_PENDING);
    }

    public static void paint(Kind kind, int color, Painter painter) {
        // '+' cells get the color moved 48% toward white, '-' cells get it moved 78% toward a dark
        // tint, 'o' cells get a fixed opaque dark color, and any other character gets the color
        // unchanged.
        int light = blend(color, 0xffffff, 0.48D);
        int dark = blend(color, 0x08151b, 0.78D);
        for (Run run : kind.runs) {
            int fill = switch (run.tone) {
                case '+' -> light;
                case '-' -> dark;
                case 'o' -> 0xff101a21;
                default -> color;
            };
            painter.fill(run.left, run.top, run.right, run.bottom, fill);
        }
    }

    public static void drawGui(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            Kind kind,
            int color,
            int size
    ) {
        // The glyph square of the given size is centred on the point; with center 20 and size 11,
        // left is 14.5, so each grid cell spans about one pixel.
        double left = centerX - size * 0.5D;
        double top = centerY - size * 0.5D;
        PoseStack.Pose pose = graphics.pose().last();
        VertexConsumer fills = graphics.bufferSource().getBuffer(RenderType.gui());
        int light = blend(color, 0xffffff, 0.48D);
        int dark = blend(color, 0x08151b, 0.78D);
        for (int index = 0; index < kind.runs.size(); ++index) {
            Run run = kind.runs.get(index);
            // Each edge is rounded on its own, so runs that share an edge in glyph space also
            // share the same rounded pixel edge and leave no gaps.
            int x1 = (int) Math.round(left + run.left * size);
            int y1 = (int) Math.round(top + run.top * size);
            int x2 = (int) Math.round(left + run.right * size);
            int y2 = (int) Math.round(top + run.bottom * size);
            int fill = switch (run.tone) {
                case '+' -> light;
                case '-' -> dark;
                case 'o' -> 0xff101a21;
                default -> color;
            };
            // A run that rounds to zero width or height adds no quad, while the last run is passed
            // to graphics.fill whatever its size.
            if (index == kind.runs.size() - 1) {
                graphics.fill(x1, y1, x2, y2, fill);
            } else if (x1 != x2 && y1 != y2) {
                // Earlier runs are queued as quads in the gui buffer; the last run is drawn through fill.
                fills.addVertex(pose, x2, y2, 0.0F).setColor(fill);
                fills.addVertex(pose, x2, y1, 0.0F).setColor(fill);
                fills.addVertex(pose, x1, y1, 0.0F).setColor(fill);
                fills.addVertex(pose, x1, y2, 0.0F).setColor(fill);
            }
        }
    }

    /**
     * Interpolates each 8-bit channel linearly and truncates the result, ignoring the input alpha
     * and forcing it opaque; for example, red 200 blended toward 255 by 0.48 gives 200*0.52 +
     * 255*0.48 = 226.4, which becomes 226.
     */
    private static int blend(int color, int target, double amount) {
        int red = (int) (((color >> 16) & 0xff) * (1.0D - amount)
                + ((target >> 16) & 0xff) * amount);
        int green = (int) (((color >> 8) & 0xff) * (1.0D - amount)
                + ((target >> 8) & 0xff) * amount);
        int blue = (int) ((color & 0xff) * (1.0D - amount)
                + (target & 0xff) * amount);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
}
