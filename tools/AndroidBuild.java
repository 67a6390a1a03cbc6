/*
 * Turns the project's AAR dependencies, plus its own res, assets and manifest, into what a plain
 * JVM build and Robolectric tests need. main unpacks each AAR, with classes going to the class
 * output and resources to a per-library work dir. It then builds an extra framework APK, merges
 * manifests and assets, compiles each resource set with aapt2 and links them all at once, which
 * also writes the R sources and R.txt. writeLibraryR reads that R.txt to emit one R class per
 * library package, and main ends by writing the file that points Robolectric at the results.
 * Unpack stamps, each res.zip and framework-stub.apk act as caches, so reruns skip those steps.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
 * unpacks the AARs' classes, links all resources with Debian's aapt2, merges the manifests,
 * writes the R classes and Robolectric's test_config.properties.
 * Arguments: project dir, build dir, framework-res.apk, android-all jar.
 */
public class AndroidBuild {
    /**
     * Namespace under which android:name is read in manifests; it is also declared on the stub's
     * manifest.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * The first entry is the package given to Robolectric, and the second is linked as an extra
     * package so aapt2 writes its R too; writeLibraryR skips both.
     */
    static final List<String> APP_PACKAGES = List.of("com.jalrirex.gcam", "com.zendavia.jedy_core_sdk");

    /**
     * pkg is the manifest's package attribute, or null when none is found; dir holds the library's
     * res, assets, AndroidManifest.xml and R.txt.
     */
    record Lib(String name, String pkg, Path dir) {}

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), out = Paths.get(args[1]);
        String frameworkRes = args[2], androidAll = args[3];
        Path work = out.resolve("android");
        Files.createDirectories(work);

        List<Lib> libs = new ArrayList<>();
        // Only main AARs become Libs whose resources and manifests are merged, in sorted file-name
        // order; test AARs only add classes to test-classes.
        for (Path aar : list(out.resolve("aars/main"))) libs.add(unpack(aar, work.resolve("aar"), out.resolve("classes")));
        for (Path aar : list(out.resolve("aars/test"))) unpack(aar, work.resolve("aar"), out.resolve("test-classes"));

        Path stub = frameworkStub(work, frameworkRes, androidAll);

        // Building this list already runs mergeManifests and mergeAssets; both framework-res and
        // the stub are includes, so framework references resolve against either.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", work.resolve("resources.ap_").toString(),
                "-I", frameworkRes, "-I", stub.toString(), "--manifest", mergeManifests(project, work, libs).toString(),
                "--auto-add-overlay", "--package-id", "0x7b", "--allow-reserved-package-id",
                "--stable-ids", project.resolve("tools/stable-ids.txt").toString(), "--warn-manifest-validation",
                "--java", out.resolve("generated-sources/r").toString(), "--extra-packages", APP_PACKAGES.get(1),
                "--output-text-symbols", work.resolve("R.txt").toString(), "-A", mergeAssets(project, work, libs).toString()));
        // Each -R is linked with overlay semantics, so a later one wins a conflict: libraries in
        // sorted order, then the app's resources last.
        for (Lib lib : libs) {
            Path res = lib.dir.resolve("res"), flat = lib.dir.resolve("res.zip");
            if (!Files.isDirectory(res)) continue;
            // res.zip doubles as the cache marker: once it exists, macro expansion and compilation
            // for that library are skipped.
            if (!Files.exists(flat)) {
                expandMacros(res);
                // --legacy has aapt2 treat errors that older aapt accepted as warnings; it is used
                // only for library resources.
                run("aapt2", "compile", "--legacy", "--dir", res.toString(), "-o", flat.toString());
            }
            link.add("-R");
            link.add(flat.toString());
        }
        Path appFlat = work.resolve("app-res.zip");
        // App resources are recompiled on every run, with no cache file checked.
        run("aapt2", "compile", "--dir", project.resolve("src/main/res").toString(), "-o", appFlat.toString());
        link.add("-R");
        link.add(appFlat.toString());
        run(link.toArray(new String[0]));

        // Must follow the link, since R.txt is one of its outputs.
        writeLibraryR(libs, work.resolve("R.txt"), out.resolve("generated-sources/r"));

        Path config = out.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric reads these keys to find the merged manifest, the linked resource APK and
        // the package of the app's R.
        Files.writeString(config, "android_merged_manifest=" + work.resolve("AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGES.get(0) + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory gives an empty list, so a build without test AARs skips that loop;
        // sorting makes the order stable.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void run(String... cmd) throws Exception {
        // The tool's output goes to this build's console, and any nonzero exit aborts the build
        // with the command in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    /** Classes (classes.jar and libs/*.jar) go to the class path dir; res, assets, manifest, R.txt to dir. */
    static Lib unpack(Path aar, Path workDir, Path classes) throws Exception {
        // Only a trailing .aar is removed, e.g. core-1.0.aar gives core-1.0, which names both the
        // work dir and the stamp file.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = workDir.resolve(name);
        Path stamp = classes.resolve("META-INF/aar/" + name);
        // Extraction is redone when either the extracted manifest or the stamp in the class dir is
        // gone; the stamp is written only after every entry is copied.
        if (!Files.exists(dir.resolve("AndroidManifest.xml")) || !Files.exists(stamp)) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    // All jars are flattened into one class directory, so a later jar overwrites
                    // same-named files.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        extractJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        Path target = dir.resolve(n);
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, "");
        }
        String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
        // The first package="..." found in the raw text wins; with no match pkg is null, and
        // writeLibraryR then skips the library.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        return new Lib(name, m.find() ? m.group(1) : null, dir);
    }

    static void extractJar(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature files and the jar manifest are left out so each jar's versions do not land
            // in the shared class directory.
            if (e.isDirectory() || n.endsWith(".SF") || n.endsWith(".RSA") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path target = classes.resolve(n);
            Files.createDirectories(target.getParent());
            // Copying from the ZipInputStream reads only the current entry's bytes before moving
            // on.
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Debian's aapt2 predates <macro>: each @macro/name is replaced by its value and the macros dropped. */
    static void expandMacros(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        // Matches only single-line-valued macros whose value has no '<'; definitions from all
        // files share one map, so a name defined twice keeps the value read last.
        Pattern def = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            Matcher m = def.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        if (macros.isEmpty()) return;
        Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            // Definitions are removed, leading whitespace included, before uses are replaced.
            String text = def.matcher(Files.readString(f)).replaceAll("");
            // Up to five passes let a value that itself names @macro/... resolve; nesting deeper
            // than that is left as is.
            for (int i = 0; i < 5 && use.matcher(text).find(); i++) {
                // quoteReplacement keeps any $ or \ in a value literal.
                text = use.matcher(text).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            }
            Files.writeString(f, text);
        }
    }

    /**
     * A second framework APK holding the public attrs and colours newer than Debian's framework-res (API 29)
     * that the libraries name (android:attr/lStar, the system_* colours), with android-all's ids.
     */
    static Path frameworkStub(Path work, String frameworkRes, String androidAll) throws Exception {
        Path apk = work.resolve("framework-stub.apk");
        if (Files.exists(apk)) return apk;
        // stderr is merged and the output read fully before waitFor, so the process cannot stall
        // on a full pipe; its exit code is not checked.
        Process dump = new ProcessBuilder("aapt2", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Set<String> known = new HashSet<>();
        Matcher m = Pattern.compile("resource 0x\\w+ (\\w+/\\w+)").matcher(new String(dump.getInputStream().readAllBytes()));
        while (m.find()) known.add(m.group(1));
        dump.waitFor();
        StringBuilder values = new StringBuilder("<resources>\n");
        // With a null parent, only the android-all jar and bootstrap classes are visible, so
        // android.R comes from that jar and not from this build's class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color")) {
                int typeId = type.equals("attr") ? 0x01 : 0x06;
                for (java.lang.reflect.Field f : loader.loadClass("android.R$" + type).getFields()) {
                    // Bits 16 to 23 of an id hold its type, e.g. 0x0101001e >> 16 & 0xff = 0x01,
                    // which matches attr; names framework-res already has are skipped.
                    if (known.contains(type + "/" + f.getName()) || (f.getInt(null) >> 16 & 0xff) != typeId) continue;
                    // The public entry pins android-all's id, while the broad attr format and
                    // placeholder colour only give each name a value that compiles.
                    values.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, f.getName(), f.getInt(null)));
                    values.append(type.equals("attr")
                            ? "<attr name=\"" + f.getName() + "\" format=\"reference|color|dimension|float|string|integer|boolean|fraction\"/>\n"
                            : "<color name=\"" + f.getName() + "\">#FF000000</color>\n");
                }
            }
        }
        Path dir = work.resolve("framework-stub/res/values");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("values.xml"), values + "</resources>\n");
        Path manifest = work.resolve("framework-stub/AndroidManifest.xml");
        // Package android makes the stub's entries resolve as android:attr/... and
        // android:color/... when the app links against it.
        Files.writeString(manifest, "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        Path flat = work.resolve("framework-stub/res.zip");
        run("aapt2", "compile", "--dir", dir.getParent().toString(), "-o", flat.toString());
        run("aapt2", "link", "-o", apk.toString(), "--manifest", manifest.toString(), "-I", frameworkRes,
                flat.toString());
        return apk;
    }

    /** The libraries' permissions and application components, meta-data included, join the app's manifest. */
    static Path mergeManifests(Path project, Path work, List<Lib> libs) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Namespace awareness is needed for getAttributeNS to find android:name.
        Document app = f.newDocumentBuilder().parse(project.resolve("src/main/AndroidManifest.xml").toFile());
        Element manifest = app.getDocumentElement();
        String pkg = manifest.getAttribute("package");
        // The app manifest must contain an application element; item(0) is used without a check.
        Element application = (Element) manifest.getElementsByTagName("application").item(0);
        // Keys take the form tag:name, e.g. activity:com.x.Main; elements without android:name all
        // share the key tag: for their tag.
        Set<String> present = new HashSet<>();
        for (Element parent : List.of(manifest, application)) {
            for (Element e : children(parent)) present.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        }
        for (Lib lib : libs) {
            Element libManifest = f.newDocumentBuilder().parse(lib.dir.resolve("AndroidManifest.xml").toFile()).getDocumentElement();
            for (Element e : children(libManifest)) {
                // startsWith also catches uses-permission-sdk-23; other top-level library elements
                // are not merged.
                if (e.getTagName().startsWith("uses-permission") || e.getTagName().equals("permission")) {
                    add(app, manifest, e, present);
                } else if (e.getTagName().equals("application")) {
                    for (Element c : children(e)) add(app, application, c, present);
                }
            }
        }
        Path merged = work.resolve("AndroidManifest.xml");
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter text = new StringWriter();
        t.transform(new DOMSource(app), new StreamResult(text));
        // Library ${applicationId} placeholders become the app's package in the serialized text,
        // attributes included.
        Files.writeString(merged, text.toString().replace("${applicationId}", pkg));
        return merged;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        // Only element nodes are kept, so text and comment nodes are skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    /** A component that is there already takes the new one's missing children (e.g. androidx.startup's meta-data). */
    static void add(Document app, Element parent, Element e, Set<String> present) {
        // present.add both tests and records the key, so a component declared again by a later
        // library falls through to the merge loop.
        if (present.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"))) {
            parent.appendChild(app.importNode(e, true));
            return;
        }
        // On a duplicate, the existing element's attributes stay as they are; only its missing
        // children are added, recursively, with a fresh key set per level.
        for (Element existing : children(parent)) {
            if (!existing.getTagName().equals(e.getTagName())
                    || !existing.getAttributeNS(ANDROID_NS, "name").equals(e.getAttributeNS(ANDROID_NS, "name"))) continue;
            Set<String> inner = new HashSet<>();
            for (Element c : children(existing)) inner.add(c.getTagName() + ":" + c.getAttributeNS(ANDROID_NS, "name"));
            for (Element c : children(e)) add(app, existing, c, inner);
        }
    }

    static Path mergeAssets(Path project, Path work, List<Lib> libs) throws IOException {
        Path assets = work.resolve("assets");
        List<Path> sources = new ArrayList<>();
        for (Lib lib : libs) sources.add(lib.dir.resolve("assets"));
        // App assets are copied last, so a file at the same path overwrites any library copy.
        sources.add(project.resolve("src/main/assets"));
        for (Path src : sources) {
            if (!Files.isDirectory(src)) continue;
            try (Stream<Path> s = Files.walk(src)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    Path target = assets.resolve(src.relativize(p).toString());
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The directory is created even with no sources, so -A always gets a path that exists.
        Files.createDirectories(assets);
        return assets;
    }

    /** Each library reads its own R: its R.txt names, with the ids of the linked app. */
    static void writeLibraryR(List<Lib> libs, Path linkedR, Path outDir) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(linkedR)) {
            // Lines look like "int attr foo 0x7b010000" or "int[] styleable Foo { ... }"; the
            // limit of 4 keeps the whole value, spaces included, in p[3].
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[3]);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        for (Lib lib : libs) {
            Path r = lib.dir.resolve("R.txt");
            // Libraries with no package, an app package, or no R.txt get no R here.
            if (lib.pkg == null || APP_PACKAGES.contains(lib.pkg) || !Files.exists(r)) continue;
            var types = byPackage.computeIfAbsent(lib.pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(r)) {
                String[] p = line.split(" ", 4);
                // Only names the linked app still defines are kept; sorted sets drop duplicates,
                // so libraries sharing a package produce one merged R.
                if (p.length == 4 && ids.containsKey(p[1] + " " + p[2])) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
            }
        }
        for (var entry : byPackage.entrySet()) {
            StringBuilder java = new StringBuilder("package " + entry.getKey() + ";\n\npublic final class R {\n");
            for (var type : entry.getValue().entrySet()) {
                java.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    String value = ids.get(type.getKey() + " " + name);
                    // Styleable arrays arrive as "{ ... }" text and become int[] fields; values
                    // are copied from the linked R.txt, not the library's own.
                    boolean array = value.startsWith("{");
                    java.append("        public static final int").append(array ? "[] " : " ").append(name).append(" = ").append(value).append(";\n");
                }
                java.append("    }\n");
            }
            Path file = outDir.resolve(entry.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n").toString());
        }
    }
}
