// The Android part of the Maven build, run by exec-maven-plugin as a single-file Java program:
//   java tools/AndroidResources.java <basedir> <target dir> <framework-res.apk>
// 1. unpacks each AAR (copied by maven-dependency-plugin to target/aars) and puts its classes.jar and
//    libs/*.jar into target/classes (AARs that only the tests use into target/test-classes);
// 2. copies the AARs' res/ folders, rewritten for Debian's aapt (v1), which rejects some aapt2-era forms;
// 3. merges the app's manifest with the libraries' manifests;
// 4. runs aapt over the app's src/main/res and the libraries' resources (app first);
// 5. writes the app's R and each library's R (with the app's ids) and compiles them into target/classes;
// 6. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Turns the app's and its libraries' Android resources into what the JVM tests load: a merged
 * manifest, a packaged resource file and compiled R classes. main runs every step in a fixed order
 * and keeps paths and derived data in static fields. frameworkAttrs must be loaded before
 * rewriteRes and mergeManifests, which filter android: attributes by it. collectMacros must cover
 * every library before any rewrite, so a macro from one library resolves in another. Costly steps
 * leave stamp or cache files under work and are skipped while those exist; the R.txt that aapt
 * writes feeds writeLibraryRs.
 */
public class AndroidResources {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * Resource folders with a -vN qualifier above this level are skipped by tooNew.
     */
    static final int MAX_API = 29; // the API level of Debian's framework-res.apk

    /**
     * Set once by main; work is target/android, where every intermediate file, stamp and cache is
     * kept.
     */
    static Path base, target, work;
    static String frameworkApk;
    /**
     * Attribute names without the android: prefix that the framework APK defines; every rewrite
     * and the manifest merge check attributes against it.
     */
    static Set<String> frameworkAttrs;
    /**
     * Macro name to trimmed body from all libraries' values folders; a later definition of the
     * same name overwrites an earlier one, and libraries are read in sorted file order.
     */
    static Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        frameworkApk = args[2];
        work = target.resolve("android");
        Files.createDirectories(work);

        // Test AARs are those under aars/all whose file name is not also under aars/main, so a
        // library used by both scopes is extracted into classes only.
        List<Path> mainAars = list(target.resolve("aars/main"), ".aar");
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testAars = list(target.resolve("aars/all"), ".aar").stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        // Only main AARs keep their unpacked folder; test AARs add classes but no resources,
        // manifest entries or R classes.
        List<Path> aarDirs = new ArrayList<>();
        for (Path aar : mainAars) aarDirs.add(unpack(aar, target.resolve("classes")));
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"));

        frameworkAttrs = frameworkAttrs();
        Path libRes = work.resolve("res");
        List<Path> resDirs = new ArrayList<>();
        // All macros are gathered before any rewrite because inlining may need a macro defined in
        // another library.
        for (Path dir : aarDirs) collectMacros(dir.resolve("res"));
        for (Path dir : aarDirs) {
            Path res = dir.resolve("res");
            // A library with no res folder, or an empty one, gets no -S entry.
            if (!Files.isDirectory(res) || list(res, "").isEmpty()) continue;
            Path out = libRes.resolve(dir.getFileName());
            rewriteRes(res, out);
            resDirs.add(out);
        }
        Path appRes = base.resolve("src/main/res");
        Path ids = work.resolve("ids");
        // Ids are collected from the rewritten copies, so an @+id that appears only in a skipped
        // too-new folder is not declared.
        writeIds(ids, appRes, resDirs);

        String appPackage = mergeManifests(aarDirs);
        Path merged = work.resolve("AndroidManifest.xml");
        Path gen = work.resolve("gen");
        // gen is emptied each run so R.java files of libraries that are gone are not compiled
        // again.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = work.resolve("resources.ap_");
        // With several -S folders aapt lets the leftmost match win, hence the app's res first.
        // --auto-add-overlay lets later folders add resources the earlier ones lack. -m with -J
        // writes the app's R.java into gen, and --output-text-symbols writes R.txt into work.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", frameworkApk, "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", work.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The generated ids folder comes last, below every real resource folder in precedence.
        cmd.add("-S"); cmd.add(ids.toString());
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        run(cmd);

        // Must follow aapt because it reads the R.txt aapt just wrote; library R files land in gen
        // beside the app's R and are compiled with it.
        writeLibraryRs(aarDirs, appPackage, gen);
        compile(gen, target.resolve("classes"));

        // Paths are written absolute so they resolve whatever the working directory of the test
        // run.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    // ---- AARs ----

    static Path unpack(Path aar, Path classesDir) throws IOException {
        // Unpacks the AAR once into work/aar/<name> and copies its jars' contents into classesDir
        // once. Each step has its own empty stamp, .unpacked in the unpacked folder and
        // META-INF/aar/<name> in classesDir, so a cleaned classes folder is refilled without
        // unzipping the AAR again. Returns the unpacked folder either way.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("aar").resolve(name);
        Path stamp = dir.resolve(".unpacked");
        Path classStamp = classesDir.resolve("META-INF/aar/" + name);
        if (!Files.exists(stamp)) {
            // A folder without the stamp may hold a partial unpack from an interrupted run, so it
            // is wiped; the stamp is written only after unzip completes.
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir, n -> true);
            Files.writeString(stamp, "");
        }
        if (!Files.exists(classStamp)) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            jars.addAll(list(dir.resolve("libs"), ".jar"));
            for (Path jar : jars)
                unzip(Files.newInputStream(jar), classesDir, n -> !n.equals("module-info.class")
                        && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|MF)"));
            Files.createDirectories(classStamp.getParent());
            Files.writeString(classStamp, "");
        }
        return dir;
    }

    /**
     * Extracts the entries whose names pass take, overwriting existing files; directory entries
     * are skipped because parent folders are created per file.
     */
    static void unzip(InputStream in, Path to, java.util.function.Predicate<String> take) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !take.test(e.getName())) continue;
                // An entry whose normalized path falls outside to, such as one containing ../
                // segments, is skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads the zip stream only up to the end of the current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- resources ----

    static Set<String> frameworkAttrs() throws Exception {
        // Scans aapt's resource dump, with stderr merged in, for android:attr/<name>: and caches
        // the names one per line in work. aapt dump runs only while that cache file is missing, so
        // a different framework APK takes effect only after the cache is deleted.
        Path cache = work.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkApk).redirectErrorStream(true).start();
            Set<String> attrs = new TreeSet<>();
            Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) attrs.add(m.group(1));
            // Output is read to the end before waitFor, so aapt cannot block on a full pipe.
            p.waitFor();
            Files.write(cache, attrs);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    /**
     * Non-greedy with DOTALL, so each macro body ends at its own closing tag even when it spans
     * lines.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);

    /**
     * Reads only .xml files whose parent folder name starts with values, such as values/ or
     * values-night/.
     */
    static void collectMacros(Path res) throws IOException {
        for (Path f : walk(res)) {
            if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /**
     * values-v30 gives 30 > 29 and is too new; values-v21 passes, and a folder without a -vN
     * suffix, such as drawable-hdpi, is never too new.
     */
    static boolean tooNew(String folder) {
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) > MAX_API;
    }

    /**
     * Copies one library's res tree into out and skips folders that tooNew rejects. Non-XML files
     * are copied unchanged; XML goes through rewriteValues in values* folders and through
     * rewriteElements elsewhere. The sibling <out>.done stamp, written last, makes later runs skip
     * the library, so changed rewrite rules only apply once that stamp is removed.
     */
    static void rewriteRes(Path res, Path out) throws IOException {
        Path stamp = out.resolveSibling(out.getFileName() + ".done");
        if (Files.exists(stamp)) return;
        deleteTree(out);
        for (Path f : walk(res)) {
            String folder = f.getParent().getFileName().toString();
            if (tooNew(folder)) continue;
            // Keeps the folder layout, e.g. res/layout/x.xml becomes out/layout/x.xml.
            Path dest = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
            String text = Files.readString(f);
            text = folder.startsWith("values") ? rewriteValues(text) : rewriteElements(text);
            Files.writeString(dest, text);
        }
        Files.writeString(stamp, "");
    }

    static String inlineMacros(String text) {
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * First removes macro declarations and inlines macro references. Then <id name="x"/> and empty
     * <id> pairs become <item type="id" name="x"/>, and a percentage dimen such as <dimen
     * name="w">50%</dimen> becomes a fraction item holding 50%.
     */
    static String rewriteValues(String text) {
        text = MACRO.matcher(text).replaceAll("");
        text = inlineMacros(text);
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<dimen name=\"([^\"]+)\">\\s*([0-9.]+%)\\s*</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // styleables: android: attrs lose their format; those the framework lacks become local attrs
        Matcher s = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL).matcher(text);
        StringBuilder sb = new StringBuilder();
        Set<String> locals = new TreeSet<>();
        while (s.find()) {
            // Group 4 keeps a self-closing slash. So <attr name="android:foo" format="color"/>
            // becomes <attr name="android:foo"/> when the framework has foo, and <attr
            // name="android_foo"/> otherwise.
            Matcher a = Pattern.compile("<attr ([^>]*?)name=\"android:([A-Za-z0-9_]+)\"([^>]*?)(/?)>").matcher(s.group());
            StringBuilder body = new StringBuilder();
            while (a.find()) {
                String attr = a.group(2);
                // Other attributes before or after name are kept and moved after it; only format
                // is removed.
                String rest = (" " + a.group(1) + a.group(3)).replaceAll("\\s*format=\"[^\"]*\"", "");
                String repl;
                if (frameworkAttrs.contains(attr)) repl = "<attr name=\"android:" + attr + "\"" + rest + a.group(4) + ">";
                else {
                    locals.add(attr);
                    repl = "<attr name=\"android_" + attr + "\"" + rest + a.group(4) + ">";
                }
                a.appendReplacement(body, Matcher.quoteReplacement(repl));
            }
            a.appendTail(body);
            s.appendReplacement(sb, Matcher.quoteReplacement(body.toString()));
        }
        s.appendTail(sb);
        text = sb.toString();
        // Each renamed attr gets one top-level declaration right after the opening resources tag,
        // with a broad format so values of any listed kind are accepted.
        if (!locals.isEmpty()) {
            String decl = locals.stream().map(n -> "<attr name=\"android_" + n + "\" format=\"float|reference|string|color|dimension|integer|boolean\"/>")
                    .collect(Collectors.joining("\n"));
            text = text.replaceFirst("(<resources[^>]*>)", "$1\n" + Matcher.quoteReplacement(decl));
        }
        // style items and other uses of android: attrs the framework lacks are dropped
        text = dropUnknown(text, Pattern.compile("<item name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL));
        return text;
    }

    /**
     * Deletes each match of p whose group 1 is not a framework attribute; kept matches are quoted
     * so their own dollar signs or backslashes are not read as group references.
     */
    static String dropUnknown(String text, Pattern p) {
        Matcher m = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * For non-values XML, after macros are inlined, each android: attribute the framework lacks is
     * removed with its leading whitespace.
     */
    static String rewriteElements(String text) {
        text = inlineMacros(text);
        return dropUnknown(text, Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\""));
    }

    /**
     * Declares every @+id/name found in the rewritten library folders and the app's res once,
     * sorted, in ids/values/ids.xml; an id created in several layouts appears once.
     */
    static void writeIds(Path ids, Path appRes, List<Path> resDirs) throws IOException {
        Set<String> names = new TreeSet<>();
        Pattern plus = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        List<Path> all = new ArrayList<>(resDirs);
        all.add(appRes);
        for (Path dir : all)
            for (Path f : walk(dir)) {
                if (!f.toString().endsWith(".xml")) continue;
                Matcher m = plus.matcher(Files.readString(f));
                while (m.find()) names.add(m.group(1));
            }
        Path values = ids.resolve("values");
        Files.createDirectories(values);
        Files.writeString(values.resolve("ids.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + names.stream().map(n -> "  <item type=\"id\" name=\"" + n + "\"/>\n").collect(Collectors.joining())
                + "</resources>\n");
    }

    // ---- manifest ----

    static String mergeManifests(List<Path> aarDirs) throws Exception {
        // Records the app's named elements by tag:name and the names marked tools:node="remove".
        // Then adds each library's uses-permission elements and application children, with
        // ${applicationId} replaced by the app package. Removed names are dropped afterwards,
        // tools: attributes and unknown android: attributes are stripped, the result goes to
        // work/AndroidManifest.xml, and the package is returned.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getAttributeNS and getNamespaceURI below.
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        Element root = app.getDocumentElement();
        String pkg = root.getAttribute("package");
        Element application = child(root, "application");
        Set<String> removed = new HashSet<>();
        Map<String, Element> declared = new HashMap<>();
        for (Element e : all(root)) {
            String name = e.getAttributeNS(ANDROID_NS, "name");
            // A removal is keyed by name alone, whatever the tag, and the marker element carries
            // that name, so it is removed too.
            if (e.getAttributeNS(TOOLS_NS, "node").equals("remove")) removed.add(name);
            else if (!name.isEmpty()) declared.put(e.getTagName() + ":" + name, e);
        }
        for (Path dir : aarDirs) {
            Path m = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            String text = Files.readString(m).replace("${applicationId}", pkg);
            Element lib = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Element e : children(lib)) {
                // Permissions are inserted under the root before application; application children
                // are appended inside it.
                if (e.getTagName().equals("uses-permission")) add(app, root, application, e, declared);
                if (e.getTagName().equals("application"))
                    for (Element c : children(e)) add(app, application, null, c, declared);
            }
        }
        // Removal runs after every library is merged so it also drops library elements of that
        // name.
        for (Element e : all(root)) {
            if (removed.contains(e.getAttributeNS(ANDROID_NS, "name"))) e.getParentNode().removeChild(e);
        }
        for (Element e : all(root)) {
            // attrs returns a copy, so removing attributes during this loop is allowed.
            for (Attr a : attrs(e)) {
                if (TOOLS_NS.equals(a.getNamespaceURI())) e.removeAttributeNode(a);
                else if (ANDROID_NS.equals(a.getNamespaceURI()) && !frameworkAttrs.contains(a.getLocalName())) e.removeAttributeNode(a);
            }
        }
        root.removeAttribute("xmlns:tools");
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(work.resolve("AndroidManifest.xml").toFile()));
        return pkg;
    }

    // adds a library's element, or merges its named children into the element already declared
    static void add(Document app, Element parent, Element before, Element e, Map<String, Element> declared) {
        // When tag:name is already declared, the known element's attributes stay as they are. Its
        // children without android:name, such as intent-filter, are always appended; named
        // children are appended only when no child of that name exists. A repeated uses-permission
        // therefore adds nothing.
        String key = e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name");
        Element known = declared.get(key);
        if (known != null) {
            Set<String> names = children(known).stream().map(c -> c.getAttributeNS(ANDROID_NS, "name")).collect(Collectors.toSet());
            for (Element c : children(e))
                if (c.getAttributeNS(ANDROID_NS, "name").isEmpty() || names.add(c.getAttributeNS(ANDROID_NS, "name")))
                    known.appendChild(app.importNode(c, true));
            return;
        }
        // The copy is registered under its key so a later library with the same key merges into
        // it.
        Element copy = (Element) app.importNode(e, true);
        declared.put(key, copy);
        if (before != null) parent.insertBefore(copy, before); else parent.appendChild(copy);
    }

    /**
     * Returns null when absent; for application, that null makes add append permissions at the end
     * of the root.
     */
    static Element child(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    /**
     * Direct element children in document order; text and comment nodes are skipped.
     */
    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    /**
     * All descendants in document order, each parent before its children; the list is a snapshot,
     * so nodes can be removed while iterating it.
     */
    static List<Element> all(Element e) {
        List<Element> out = new ArrayList<>();
        for (Element c : children(e)) { out.add(c); out.addAll(all(c)); }
        return out;
    }

    /**
     * A NamedNodeMap is live and shifts as attributes are removed, so it is copied into a list
     * first.
     */
    static List<Attr> attrs(Element e) {
        List<Attr> out = new ArrayList<>();
        NamedNodeMap m = e.getAttributes();
        for (int i = 0; i < m.getLength(); i++) out.add((Attr) m.item(i));
        return out;
    }

    // ---- R classes ----

    static void writeLibraryRs(List<Path> aarDirs, String appPackage, Path gen) throws IOException {
        // R.txt lines look like "int id foo 0x7f080001" or "int[] styleable Bar { 0x1, 0x2 }". A
        // split limit of 4 keeps the array value whole, so values maps "id foo" to its final value
        // from the app's packaging.
        Map<String, String> values = new HashMap<>(); // "type name" -> value
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[3]);
        }
        // Maps library package to resource type to "fieldtype name" entries, all sorted so the
        // generated source is stable. A library's R.txt supplies only names; each value comes from
        // the app's R.txt, so library code sees the app's ids.
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        for (Path dir : aarDirs) {
            Path rtxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // Only the first package="..." in the library manifest counts. A library sharing the
            // app package is skipped because the app's R covers it, and libraries sharing a
            // package with each other are combined into one R.
            if (!m.find() || m.group(1).equals(appPackage)) continue;
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[0] + " " + p[2]);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> type : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String entry : type.getValue()) {
                    String[] p = entry.split(" ");
                    // A name missing from the app's R.txt, such as one only in a skipped too-new
                    // folder, gets 0 or an empty array so the class still compiles.
                    String v = values.get(type.getKey() + " " + p[1]);
                    if (p[0].equals("int[]")) sb.append("    public static final int[] ").append(p[1]).append(" = ").append(v == null ? "{}" : v);
                    else sb.append("    public static final int ").append(p[1]).append(" = ").append(v == null ? "0" : v);
                    sb.append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            // androidx.core, for example, is written to gen/androidx/core/R.java.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    /**
     * Compiles every .java file under sources into classes with the in-process system compiler,
     * with annotation processing and warnings off; a nonzero status stops the build.
     */
    static void compile(Path sources, Path classes) throws IOException {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<String> args = new ArrayList<>(List.of("-nowarn", "-proc:none", "-d", classes.toString()));
        for (Path f : walk(sources)) if (f.toString().endsWith(".java")) args.add(f.toString());
        Files.createDirectories(classes);
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) throw new IOException("R classes did not compile");
    }

    // ---- helpers ----

    static void run(List<String> cmd) throws Exception {
        // The child shares this process's console so aapt output shows in the build log; on
        // failure only the first two command words, e.g. "aapt package", go into the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    /**
     * Direct entries whose path ends with suffix, sorted; an empty suffix matches everything, and
     * a missing folder gives an empty list instead of an error.
     */
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Regular files anywhere under dir, sorted by path so each run handles them in the same order;
     * a missing folder gives an empty list.
     */
    static List<Path> walk(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Reverse order puts each file before its parent folder, so every folder is already empty when
     * it is deleted.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
