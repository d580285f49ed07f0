// The build's one helper, a JDK single-file program that exec-maven-plugin runs as `java AarTool.java MODE ...`:
//   classes AAR_DIR OUT_DIR        every AAR's classes.jar and libs/*.jar exploded into OUT_DIR (META-INF/services joined)
//   sources SRC OUT EXCLUDES       the sources in the build: SRC copied to OUT but for the globs in EXCLUDES
//                                  (a glob after "!" takes a file matched by an earlier glob back in)
//   res key=value...               Debian's aapt: the merged manifest, R.java for the app and every library package,
//                                  resources.ap_ and Robolectric's test_config.properties
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Each mode works over a directory of AAR files, listed in sorted order by `aars`, and writes to
 * paths given on the command line. The `classes` and `res` modes first build a fingerprint of
 * their inputs from path, size and modification time. They skip all work when a stamp file from an
 * earlier run holds the same text and the output directory still exists. The `res` mode runs in
 * order: it collects the framework's public names, filters library resources, merges manifests,
 * makes one aapt run, then patches the generated R.java files. The XML and file helpers at the end
 * serve both the manifest merge and the extraction.
 */
public class AarTool {
    /**
     * Namespace used to read `android:name`, which is how the manifest merge tells components and
     * permissions apart.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Namespace whose attributes, and whose `xmlns:tools` declarations, are stripped from imported
     * manifest elements; its `node` attribute marks children to skip.
     */
    static final String TOOLS = "http://schemas.android.com/tools";

    /**
     * Arguments are positional after the mode; a missing one throws an index error, except the
     * exclude list of `sources`, which defaults to empty so nothing is excluded.
     */
    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "classes" -> classes(Path.of(a[1]), Path.of(a[2]));
            case "sources" -> sources(Path.of(a[1]), Path.of(a[2]), a.length > 3 ? a[3] : "");
            case "res" -> res(a);
            default -> throw new IllegalArgumentException("unknown mode " + a[0]);
        }
    }

    // ---- classes ----

    static void classes(Path aarDir, Path out) throws IOException {
        List<Path> aars = aars(aarDir);
        // The stamp lives beside the output directory rather than inside it, so `deleteTree(out)`
        // does not remove it.
        Path stampFile = out.getParent().resolve("aar-classes.stamp");
        String stamp = fingerprint(aars);
        // All three checks must hold; deleting the output directory by hand forces a rebuild even
        // when the stamp matches.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.isDirectory(out)) return;
        // Cleared first so classes from an AAR that was removed do not linger.
        deleteTree(out);
        // Service files are gathered across every jar and written once at the end, so a later
        // jar's copy adds to an earlier one instead of overwriting it; the TreeMap fixes the write
        // order.
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        for (Path aar : aars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    // `&&` binds tighter than `||`, so this matches `classes.jar` or any
                    // `libs/…jar`. The nested jar is read straight from the outer zip's stream,
                    // without a temporary file.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                            explode(in, out, services);
                        }
                    }
                }
            }
        }
        // Each service file holds every jar's contribution, one after another in sorted AAR order.
        for (var s : services.entrySet()) write(out.resolve(s.getKey()), s.getValue().toByteArray());
        // Makes sure the directory exists even when no AAR held classes, so the `isDirectory`
        // check passes on the next run.
        Files.createDirectories(out);
        // Written last, so a run that fails part-way leaves the old stamp or none, and the next
        // run rebuilds.
        Files.writeString(stampFile, stamp);
        System.out.println("[AarTool] classes of " + aars.size() + " AARs in " + out);
    }

    /**
     * Any other entry is written through `write`, which overwrites, so when two jars hold the same
     * class the later AAR in sorted order wins.
     */
    static void explode(ZipInputStream in, Path out, Map<String, ByteArrayOutputStream> services) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // The jar manifest and signature files directly under META-INF belong to one jar, so
            // they are left out of the merged tree.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            // Reads only the current entry; `getNextEntry` then moves on to the next one.
            byte[] b = in.readAllBytes();
            if (n.startsWith("META-INF/services/")) {
                var buf = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                buf.write(b);
                // The newline keeps a file without a trailing newline from running into the next
                // jar's first line.
                buf.write('\n');
            } else {
                write(out.resolve(n), b);
            }
        }
    }

    // ---- sources ----

    static void sources(Path src, Path out, String excludes) throws IOException {
        // `left` holds the exclude globs and `back` holds the globs written with "!". Globs are
        // matched against the path relative to `src`.
        List<PathMatcher> left = new ArrayList<>(), back = new ArrayList<>();
        // `trim` plus the `isEmpty` check make an empty or blank exclude string yield no matchers.
        for (String glob : excludes.trim().split("\\s+"))
            if (!glob.isEmpty()) (glob.startsWith("!") ? back : left).add(FileSystems.getDefault().getPathMatcher("glob:" + glob.replaceFirst("^!", "")));
        deleteTree(out);
        int n = 0;
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(f);
                // A file is skipped only when some exclude glob matches it and no "!" glob does; a
                // "!" glob on its own excludes nothing.
                if (left.stream().anyMatch(m -> m.matches(rel)) && back.stream().noneMatch(m -> m.matches(rel))) continue;
                // The relative path is resolved as a string, so it does not matter which file
                // system produced it.
                write(out.resolve(rel.toString()), Files.readAllBytes(f));
                n++;
            }
        }
        // No stamp here: the copy is redone on every call, and this keeps `out` present even when
        // nothing was copied.
        Files.createDirectories(out);
        System.out.println("[AarTool] " + n + " source files in the build");
    }

    // ---- res ----

    static void res(String[] a) throws Exception {
        // Each argument is split at its first '=', so values may contain '='; an argument without
        // '=' throws, and a repeated key keeps its last value.
        Map<String, String> o = new HashMap<>();
        for (int i = 1; i < a.length; i++) o.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
        // Every key read here and below is required; a missing one makes `Path.of(null)` throw.
        Path work = Path.of(o.get("work")), gen = Path.of(o.get("gen")), appRes = Path.of(o.get("res"));
        Path manifest = Path.of(o.get("manifest")), testConfig = Path.of(o.get("testConfig"));
        String framework = o.get("framework");
        List<Path> aars = aars(Path.of(o.get("aars")));
        List<Path> inputs = new ArrayList<>(aars);
        inputs.addAll(List.of(manifest, Path.of(o.get("tool"))));
        // Files under the app's res folder are added in sorted order, so the fingerprint is
        // stable; directories drop out because `fingerprint` only counts regular files.
        if (Files.isDirectory(appRes)) try (Stream<Path> s = Files.walk(appRes)) { s.sorted().forEach(inputs::add); }
        String stamp = fingerprint(inputs);
        Path stampFile = work.resolve("res.stamp");
        Path mergedManifest = work.resolve("AndroidManifest.xml"), apk = work.resolve("resources.ap_");
        // The manifest is parsed once to read its package, then parsed again with the placeholder
        // filled in, e.g. package "a.b" turns "${applicationId}.provider" into "a.b.provider".
        Document app = xml(Files.readString(manifest));
        String appPackage = app.getDocumentElement().getAttribute("package");
        app = xml(Files.readString(manifest).replace("${applicationId}", appPackage));
        // The test config is written before the stamp check, so it is refreshed on every run even
        // when aapt is skipped; all paths in it are absolute.
        write(testConfig, ("android_merged_manifest=" + mergedManifest.toAbsolutePath() + "\nandroid_resource_apk="
                + apk.toAbsolutePath() + "\nandroid_custom_package=" + appPackage + "\n").getBytes(StandardCharsets.UTF_8));
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.isDirectory(gen)) return;

        // 1. the android: resources that API 29 makes public
        Set<String> pub = new HashSet<>();
        // Captures "type/name" and the hex flags from each spec line of aapt's dump.
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+/\\S+): flags=0x(\\w+)");
        for (String line : run("aapt", "dump", "resources", framework).split("\n")) {
            Matcher m = spec.matcher(line);
            // Flags are parsed as a long so a hex value with the top bit set still parses; e.g.
            // "flags=0x40000000" puts "attr/foo" in `pub`, "flags=0x00000000" does not.
            if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) pub.add(m.group(1));
        }

        // 2. and 3. each library's res/ (filtered for aapt v1 and API 29), its package and R.txt; the merged manifest
        Path libRes = work.resolve("res");
        // Cleared so resources from AARs no longer present do not reach aapt.
        deleteTree(libRes);
        List<String> resDirs = new ArrayList<>();
        // The app's own res folder, if any, comes first in the `-S` order.
        if (Files.isDirectory(appRes)) resDirs.add(appRes.toString());
        Map<String, String> rtxt = new TreeMap<>();
        // A one-element array so `filter` can add to the count.
        int[] dropped = {0};
        for (Path aar : aars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                // One folder per AAR, named after the file without ".aar"; entries keep their
                // "res/" prefix, so `dir/res` is the folder later handed to aapt.
                Path dir = libRes.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (!n.startsWith("res/") || e.isDirectory()) continue;
                    byte[] b = z.getInputStream(e).readAllBytes();
                    // Only XML is filtered; images and other files are copied byte for byte.
                    if (n.endsWith(".xml")) b = filter(new String(b, StandardCharsets.UTF_8), pub, dropped).getBytes(StandardCharsets.UTF_8);
                    write(dir.resolve(n), b);
                    hasRes = true;
                }
                ZipEntry m = z.getEntry("AndroidManifest.xml"), r = z.getEntry("R.txt");
                // An AAR without a manifest still has its files written, but it adds no res
                // folder, no R.txt and nothing to the manifest.
                if (m == null) continue;
                Document lib = xml(new String(z.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8).replace("${applicationId}", appPackage));
                String pkg = lib.getDocumentElement().getAttribute("package");
                String rt = r == null ? "" : new String(z.getInputStream(r).readAllBytes(), StandardCharsets.UTF_8);
                // Two AARs with the same package have their R.txt texts joined; a library with
                // neither resources nor symbols gets no R class.
                if (hasRes || !rt.isBlank()) rtxt.merge(pkg, rt, String::concat);
                if (hasRes) resDirs.add(dir.resolve("res").toString());
                // Merged in sorted AAR order after the app, so for duplicates the app's
                // declaration, then the earliest AAR's, is kept.
                mergeManifest(app, lib);
            }
        }
        // Writing an empty file first creates the parent folders the transformer needs.
        write(mergedManifest, new byte[0]);
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(mergedManifest.toFile()));

        // 4. one aapt run
        deleteTree(gen);
        // `-m` makes aapt create package folders under `gen`; `--extra-packages` asks for an
        // R.java in each library package as well.
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", mergedManifest.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString()));
        for (String d : resDirs) cmd.addAll(List.of("-S", d));
        // The app package gets its R from `-M` anyway; removing it here also keeps it out of the
        // check in step 5.
        rtxt.remove(appPackage);
        if (!rtxt.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", rtxt.keySet())));
        run(cmd.toArray(String[]::new));

        // 5. every library R.txt symbol against its generated R; styleable indexes of dropped android: attrs re-added
        int missing = 0, readded = 0;
        // Matches "int TYPE NAME …" lines of R.txt; "int[]" lines do not match because the type
        // must follow "int ".
        Pattern sym = Pattern.compile("^int (\\w+) (\\w+) ", Pattern.MULTILINE);
        for (var e : rtxt.entrySet()) {
            // The package name becomes the folder path, e.g. "a.b" gives gen/a/b/R.java.
            Path rJava = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            String java = Files.readString(rJava);
            // Every name R.java declares, whether as an int or an int[].
            Set<String> have = Pattern.compile("int(?:\\[\\])? (\\w+) ?=").matcher(java).results().map(r -> r.group(1)).collect(Collectors.toSet());
            Matcher m = sym.matcher(e.getValue());
            while (m.find()) {
                if (have.contains(m.group(2))) continue;
                // The styleable is the part before the first "_android_", e.g. "View_android_id"
                // gives "View".
                int idx = m.group(2).indexOf("_android_");
                String styleable = idx < 0 ? null : m.group(2).substring(0, idx);
                Matcher arr = styleable == null ? null
                        : Pattern.compile("int\\[\\] styleable " + styleable + " \\{([^}]*)\\}").matcher(e.getValue());
                Matcher pos = Pattern.compile("int styleable " + m.group(2) + " (\\d+)").matcher(e.getValue());
                // The missing symbol is re-added only when it is a styleable entry and R.txt holds
                // both its array and its index. E.g. with index 2 and array {0x01010001,
                // 0x01010002, 0x7f010003}, the id 0x7f010003 is taken.
                if (arr != null && m.group(1).equals("styleable") && arr.find() && pos.find()) {
                    int attr = Integer.decode(arr.group(1).split(",")[Integer.parseInt(pos.group(1))].trim());
                    java = readdStyleable(java, styleable, m.group(2).substring(styleable.length() + 1), attr);
                    readded++;
                } else {
                    System.out.println("[AarTool] missing in " + e.getKey() + ".R: " + m.group(1) + " " + m.group(2));
                    missing++;
                }
            }
            // R.java is rewritten even when nothing was changed.
            Files.writeString(rJava, java);
        }
        // The stamp is written only after every step succeeds.
        Files.writeString(stampFile, stamp);
        System.out.println("[AarTool] aapt: " + resDirs.size() + " res folders, " + rtxt.size() + " library packages, "
                + dropped[0] + " items dropped for API 29, " + readded + " styleable indexes re-added, " + missing + " missing");
    }

    // aapt v1 and API 29: <id name/> becomes <item type="id"/>; android: attributes, items and references that
    // framework-res does not make public are dropped.
    static String filter(String s, Set<String> pub, int[] dropped) {
        // E.g. `<id name="foo"/>` becomes `<item type="id" name="foo"/>`.
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // These match, in order: `<item name="android:…">` elements, `<attr name="android:…">`
        // elements, and `android:…="…"` attributes along with their leading whitespace. DOTALL and
        // the reluctant `.*?` let a match span lines but stop at the first closing tag.
        Pattern[] drops = {
                Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL),
                Pattern.compile("<attr\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL),
                Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""),
        };
        for (Pattern p : drops) {
            Matcher m = p.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // A match stays only when its name is a public attr and every android: reference
                // inside it is public. E.g. `android:textColor="@android:color/black"` needs both
                // "attr/textColor" and "color/black" in `pub`.
                boolean keep = pub.contains("attr/" + m.group(1)) && references(m.group(), pub);
                if (!keep) dropped[0]++;
                // `quoteReplacement` keeps '$' and '\' in the kept text from being read as group
                // references.
                m.appendReplacement(sb, keep ? Matcher.quoteReplacement(m.group()) : "");
            }
            m.appendTail(sb);
            // Each pattern runs on the previous one's output, so an attribute inside an already
            // dropped item is not counted again.
            s = sb.toString();
        }
        return s;
    }

    static boolean references(String text, Set<String> pub) {
        // Groups are the '@' or '?' sigil, the optional type and the name.
        Matcher r = Pattern.compile("([@?])android:(?:(\\w+)/)?([\\w.]+)").matcher(text);
        while (r.find()) {
            // `?android:foo` with no type counts as "attr/foo"; `@android:foo` with no type
            // becomes "/foo", which is never in `pub`, so such a match is dropped.
            String type = r.group(2) != null ? r.group(2) : r.group(1).equals("?") ? "attr" : "";
            if (!pub.contains(type + "/" + r.group(3))) return false;
        }
        // Text with no android: reference passes.
        return true;
    }

    /**
     * Inserts `attr` into the styleable's int[] in R.java, shifts that styleable's index constants
     * at or after the insertion point, and adds a constant for the new index. E.g. {0x01010001,
     * 0x7f010002} with attr 0x01010005 gives at = 1, and the constant "View_x = 1" becomes 2.
     */
    static String readdStyleable(String java, String styleable, String attrName, int attr) {
        Matcher arr = Pattern.compile("(int\\[\\] " + styleable + " = \\{)([^}]*)(\\})").matcher(java);
        // Without the array, the text comes back unchanged.
        if (!arr.find()) return java;
        List<Integer> ids = new ArrayList<>();
        for (String v : arr.group(2).split(",")) if (!v.isBlank()) ids.add(Integer.decode(v.trim()));
        int at = 0;
        while (at < ids.size() && Integer.compareUnsigned(ids.get(at), attr) < 0) at++;
        ids.add(at, attr);
        String list = ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
        // The whole list is rewritten on one indented line between the braces.
        java = java.substring(0, arr.start(2)) + "\n            " + list + "\n        " + java.substring(arr.end(2));
        // Arrays of other styleables that share this one as a prefix, e.g. "View_Layout" for
        // "View"; their constants also start with "View_" and must not be shifted.
        Set<String> longer = Pattern.compile("int\\[\\] (" + styleable + "_\\w+) = \\{").matcher(java).results().map(r -> r.group(1)).collect(Collectors.toSet());
        // Only constants with a plain decimal value are matched.
        Matcher f = Pattern.compile("(int (" + styleable + "_\\w+) = )(\\d+);").matcher(java);
        StringBuilder sb = new StringBuilder();
        while (f.find()) {
            int v = Integer.parseInt(f.group(3));
            String c = f.group(2);
            boolean other = longer.stream().anyMatch(s -> c.startsWith(s + "_"));
            f.appendReplacement(sb, f.group(1) + (v >= at && !other ? v + 1 : v) + ";");
        }
        f.appendTail(sb);
        // The new constant goes before the second-last '}' in the text, inside the last block that
        // closes before the final brace; its value is the insertion index.
        int end = sb.lastIndexOf("}", sb.lastIndexOf("}") - 1);
        sb.insert(end, "        public static final int " + styleable + "_" + attrName + " = " + at + ";\n    ");
        return sb.toString();
    }

    // The app's manifest plus each library's permissions and <application> children; a component declared
    // twice keeps the first and takes the other's <meta-data>; tools: attributes dropped.
    static void mergeManifest(Document app, Document lib) {
        // Mutates `app` in place; `lib` is only read.
        Element root = app.getDocumentElement();
        Element application = first(root, "application");
        // An app manifest without `<application>` gets an empty one, so library components still
        // have a home.
        if (application == null) application = (Element) root.appendChild(app.createElement("application"));
        for (Element e : children(lib.getDocumentElement())) {
            if (e.getTagName().equals("uses-permission") || e.getTagName().equals("permission")) {
                // A permission is added at the root only when none with the same tag and
                // android:name is there yet.
                if (named(root, e.getTagName(), e.getAttributeNS(ANDROID, "name")) == null) root.appendChild(imported(app, e));
            } else if (e.getTagName().equals("application")) {
                for (Element c : children(e)) {
                    // Children marked tools:node="remove" are not brought over at all.
                    if (c.getAttributeNS(TOOLS, "node").equals("remove")) continue;
                    Element have = named(application, c.getTagName(), c.getAttributeNS(ANDROID, "name"));
                    if (have == null) {
                        application.appendChild(imported(app, c));
                        continue;
                    }
                    // For a component already present, only its `<meta-data>` children with new
                    // names are added; its other children are ignored.
                    for (Element meta : children(c))
                        if (meta.getTagName().equals("meta-data") && named(have, "meta-data", meta.getAttributeNS(ANDROID, "name")) == null)
                            have.appendChild(imported(app, meta));
                }
            }
        }
    }

    static Element imported(Document doc, Element e) {
        // A deep copy owned by the app document; the tools attributes are stripped from the copy,
        // so the library document is left as it was.
        Element copy = (Element) doc.importNode(e, true);
        dropTools(copy);
        return copy;
    }

    static void dropTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing from the live attribute map shifts the later indexes.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node n = attrs.item(i);
            if (TOOLS.equals(n.getNamespaceURI()) || TOOLS.equals(n.getNodeValue())) e.removeAttributeNode((Attr) n);
        }
        for (Element c : children(e)) dropTools(c);
    }

    static Element named(Element parent, String tag, String name) {
        // `getAttributeNS` gives "" for a missing attribute, so two nameless elements with the
        // same tag count as the same one.
        for (Element c : children(parent)) if (c.getTagName().equals(tag) && c.getAttributeNS(ANDROID, "name").equals(name)) return c;
        return null;
    }

    static Element first(Element parent, String tag) {
        for (Element c : children(parent)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Text, comment and other non-element nodes are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) out.add(c);
        return out;
    }

    static Document xml(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what makes `getAttributeNS` and `getNamespaceURI` work.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- small helpers ----

    static List<Path> aars(Path dir) throws IOException {
        // A missing folder means no AARs rather than an error.
        if (!Files.isDirectory(dir)) return List.of();
        // Sorted so extraction order, merge order and fingerprints are the same from run to run.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    }

    static String fingerprint(List<Path> files) throws IOException {
        StringBuilder sb = new StringBuilder();
        // One line per regular file with its path, size and modification time; directories and
        // missing paths add nothing.
        for (Path p : files) if (Files.isRegularFile(p)) sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p)).append('\n');
        return sb.toString();
    }

    static String run(String... cmd) throws IOException, InterruptedException {
        // stderr is folded into stdout so a failure message carries aapt's errors. Reading all the
        // output before `waitFor` keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit becomes an IOException naming the command and giving its output.
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed:\n" + out);
        return out;
    }

    static void write(Path p, byte[] b) throws IOException {
        // Creates the parent folders; an existing file is overwritten.
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes the children before their folders, so each directory is empty
            // when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
