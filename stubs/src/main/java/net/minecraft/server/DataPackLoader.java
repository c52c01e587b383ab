// Stand-in for Minecraft's data pack loading (ReloadableServerResources): only what the mod relies on.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.AllRecipeTypes;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/** Reads data/<ns>/advancement/** and data/<ns>/recipe/** JSON from the classpath into the server's managers. */
final class DataPackLoader {
    private DataPackLoader() {
    }

    static void load(ServerAdvancementManager advancements, RecipeManager recipes) {
        Map<ResourceLocation, JsonObject> advancementJson = new LinkedHashMap<>();
        Map<ResourceLocation, JsonObject> recipeJson = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = DataPackLoader.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements())
                walk(roots.nextElement(), advancementJson, recipeJson);
        } catch (IOException e) {
            throw new IllegalStateException("Could not list the data packs", e);
        }
        // Each advancement keeps only its id and criterion names. Parents, requirements, rewards
        // and display are not read, unlike Minecraft, which decodes the whole advancement.
        for (Map.Entry<ResourceLocation, JsonObject> e : advancementJson.entrySet()) {
            JsonElement criteria = e.getValue().get("criteria");
            List<String> names = criteria != null && criteria.isJsonObject()
                    ? new ArrayList<>(criteria.getAsJsonObject().keySet()) : List.of();
            advancements.add(new AdvancementHolder(e.getKey(), names));
        }
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonObject> e : recipeJson.entrySet()) {
            if (!e.getValue().has("type"))
                continue;
            // only Create's recipe types have a stand-in parser; others are skipped
            RecipeHolder<?> r = AllRecipeTypes.fromJson(e.getKey(), e.getValue());
            if (r != null)
                loaded.add(r);
        }
        recipes.replaceRecipes(loaded);
    }

    private static void walk(URL url, Map<ResourceLocation, JsonObject> advancements, Map<ResourceLocation, JsonObject> recipes)
            throws IOException {
        Path root;
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    FileSystems.newFileSystem(uri, Map.of());
                }
            }
            root = Path.of(uri);
        } catch (Exception e) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!Files.isRegularFile(file) || !file.toString().endsWith(".json"))
                    continue;
                Path rel = root.relativize(file);
                if (rel.getNameCount() < 3)
                    continue;
                String namespace = rel.getName(0).toString();
                String kind = rel.getName(1).toString();
                Map<ResourceLocation, JsonObject> target = kind.equals("advancement") ? advancements
                        : kind.equals("recipe") ? recipes : null;
                if (target == null)
                    continue;
                String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                path = path.substring(0, path.length() - ".json".length());
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // Malformed JSON throws here and ends the whole load, while Minecraft logs the
                    // file and skips it. A file that parses to something other than an object is
                    // dropped without notice.
                    JsonElement json = JsonParser.parseReader(in);
                    if (json.isJsonObject())
                        target.putIfAbsent(ResourceLocation.fromNamespaceAndPath(namespace, path), json.getAsJsonObject());
                }
            }
        }
    }
}
