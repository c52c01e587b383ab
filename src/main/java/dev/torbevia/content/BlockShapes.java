/*
 * Turns named block outlines from a bundled JSON resource into VoxelShape collision shapes,
 * optionally rotated by quarter turns. The boxes are parsed once, when the class loads, into a map
 * from block name to six-number arrays. get builds a shape the first time each name and rotation
 * is asked for and caches it; facing and yOf map a Direction to the angles that get takes.
 */
package dev.torbevia.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.torbevia.TorbeVia;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision shapes for blocks, read from {@code assets/let_it_walk/shapes.json} as lists of boxes in model
 * coordinates (0 to 16). A block missing from the file is a full block.
 */
public final class BlockShapes {

    /**
     * Filled once at class initialisation. If the resource is missing this map is empty, and if
     * parsing fails it keeps only the entries finished before the failure, so every other block
     * falls back to a full cube.
     */
    private static final Map<String, List<double[]>> BOXES = load();
    /**
     * Keyed by name, x and y joined with slashes. It is a plain HashMap, so it is only touched
     * inside the synchronized get.
     */
    private static final Map<String, VoxelShape> CACHE = new HashMap<>();

    private BlockShapes() {}

    /**
     * {@code block}'s shape turned by {@code x} then {@code y} degrees, in steps of 90.
     */
    public static synchronized VoxelShape get(String block, int x, int y) {
        return CACHE.computeIfAbsent(block + "/" + x + "/" + y, k -> build(block, x, y));
    }

    /**
     * {@code block}'s shape turned to point along {@code facing}.
     */
    public static VoxelShape facing(String block, Direction facing) {
        return switch (facing) {
            case SOUTH -> get(block, 0, 180);
            case EAST -> get(block, 0, 90);
            case WEST -> get(block, 0, 270);
            case UP -> get(block, 270, 0);
            case DOWN -> get(block, 90, 0);
            default -> get(block, 0, 0);
        };
    }

    /** Degrees turned about the upright axis to point along a horizontal {@code facing}. */
    public static int yOf(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
    }

    private static VoxelShape build(String block, int x, int y) {
        var boxes = BOXES.get(block);
        // A name absent from the file, or listed with no boxes, gives a full cube rather than an
        // empty shape.
        if (boxes == null || boxes.isEmpty()) return Shapes.block();
        VoxelShape shape = Shapes.empty();
        for (var b : boxes) {
            // Turn about the block's centre: quarter turns about x first, then about y.
            double[] lo = {b[0] - 8, b[1] - 8, b[2] - 8};
            double[] hi = {b[3] - 8, b[4] - 8, b[5] - 8};
            // Angles count as whole quarter turns by integer division, so 45 or a negative angle
            // turns nothing. Each step maps (x, y, z) to (x, z, -y) and re-sorts the corners,
            // since negating an axis swaps which corner is lower. Example: a slab 0,0,0 to 16,8,16
            // at x = 90 goes from -8,-8,-8..8,0,8 to -8,-8,0..8,8,8, which scales to 0,0,0.5 to
            // 1,1,1.
            for (int i = 0; i < x / 90; i++) {
                var l = new double[] {lo[0], lo[2], -lo[1]};
                var h = new double[] {hi[0], hi[2], -hi[1]};
                lo = min(l, h);
                hi = max(l, h);
            }
            // Each quarter turn about y maps (x, y, z) to (-z, y, x), again followed by re-sorting
            // the corners.
            for (int i = 0; i < y / 90; i++) {
                var l = new double[] {-lo[2], lo[1], lo[0]};
                var h = new double[] {-hi[2], hi[1], hi[0]};
                lo = min(l, h);
                hi = max(l, h);
            }
            // Undoes the centring and scales model units (0 to 16) to block units (0 to 1) before
            // joining the box into the shape.
            shape = Shapes.or(shape, Shapes.box(
                    (lo[0] + 8) / 16, (lo[1] + 8) / 16, (lo[2] + 8) / 16,
                    (hi[0] + 8) / 16, (hi[1] + 8) / 16, (hi[2] + 8) / 16));
        }
        return shape.optimize();
    }

    private static double[] min(double[] a, double[] b) {
        return new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])};
    }

    private static double[] max(double[] a, double[] b) {
        return new double[] {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])};
    }

    private static Map<String, List<double[]>> load() {
        var out = new HashMap<String, List<double[]>>();
        try (var in = BlockShapes.class.getResourceAsStream("/assets/let_it_walk/shapes.json")) {
            if (in == null) return out;
            var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var e : json.entrySet()) {
                var boxes = new ArrayList<double[]>();
                for (var box : e.getValue().getAsJsonArray()) {
                    var a = box.getAsJsonArray();
                    var b = new double[6];
                    // Only the first six numbers of each box are read, two opposite corners as x y
                    // z then x y z. A shorter array throws, which ends the whole load.
                    for (int i = 0; i < 6; i++) b[i] = a.get(i).getAsDouble();
                    boxes.add(b);
                }
                out.put(e.getKey(), boxes);
            }
        } catch (Exception ex) {
            TorbeVia.LOGGER.warn("Could not read block shapes", ex);
        }
        return out;
    }
}
