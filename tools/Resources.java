// Build tool (run by app/pom.xml): compiles the app's resources and the libraries' resources with
// Debian's aapt (1.x) into one resource apk for Robolectric, and writes R.java for the app package
// and for each library package.
// Usage: java tools/Resources.java <app res> <manifest> <assets> <library res stage> <out dir>
//        <generated source dir> <framework-res.apk> <android-all jar> <test classes dir>
// Library resources are staged with fixes first, since aapt 1 lacks aapt2 syntax and API >= 30:
// folders for -v30 and above are dropped, android: attributes unknown to the framework apk are
// dropped, <macro>s are inlined, every id is declared up front. Styleable arrays are rebuilt from
// the union of their children in all R.txt files, sorted by attribute id.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Static state is shared by all steps: main fills frameworkAttrs from the framework apk before any
 * staging, because drop and attrId both read it.
 */
public class Resources {
    /**
     * Maps a framework attribute name, without the android: prefix, to its resource id as printed
     * by aapt dump; drop keeps only android: names found here.
     */
    static Map<String, Integer> frameworkAttrs = new HashMap<>();
    /**
     * Built with a null parent, so it loads classes from the android-all jar and the bootstrap
     * loader only; attrId uses it when the dump lacks an attribute.
     */
    static ClassLoader androidAll;

    /**
     * Arguments are positional and unchecked. The order matters: framework attributes are read
     * before staging, staging before aapt, and aapt's R.txt before the R classes are written.
     */
    public static void main(String[] a) throws Exception {
        Path appRes = Paths.get(a[0]), manifest = Paths.get(a[1]), assets = Paths.get(a[2]);
        Path libStage = Paths.get(a[3]), out = Paths.get(a[4]), gen = Paths.get(a[5]);
        String framework = a[6];
        androidAll = new java.net.URLClassLoader(new java.net.URL[]{Paths.get(a[7]).toUri().toURL()}, null);
        Path testClasses = Paths.get(a[8]);

        // Merging stderr into stdout lets one reader drain all output, so the process cannot block
        // on a full pipe; lines that do not match spec are ignored.
        Process dump = new ProcessBuilder("aapt", "dump", "resources", framework).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("resource 0x([0-9a-f]{8}) android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(dump.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                // The id is parsed as a long and then cast, since eight hex digits can exceed
                // Integer.MAX_VALUE.
                if (m.find()) frameworkAttrs.put(m.group(2), (int) Long.parseLong(m.group(1), 16));
            }
        }
        dump.waitFor();

        Path staged = out.resolve("res-staged");
        // The stage is cleared first because Files.copy in stage has no REPLACE_EXISTING option
        // and would fail on files from an earlier run.
        deleteTree(staged);
        // Libraries: consumers before their dependencies (an AAR's R.txt holds its dependencies'
        // symbols too, so the larger R.txt goes first).
        List<Path> libs = new ArrayList<>();
        Map<Path, Long> size = new HashMap<>();
        try (Stream<Path> s = Files.list(libStage)) {
            // Sorting by name first makes the order fixed; the stable size sort below then keeps
            // name order among ties.
            for (Path p : s.sorted().collect(Collectors.toList())) {
                if (!Files.isDirectory(p.resolve("res"))) continue;
                libs.add(p);
                // A library without R.txt counts as size 0, so it sorts last.
                size.put(p, Files.exists(p.resolve("R.txt")) ? Files.size(p.resolve("R.txt")) : 0L);
            }
        }
        // Descending by R.txt size, so consumers come before the dependencies whose symbols their
        // R.txt repeats.
        libs.sort((x, y) -> Long.compare(size.get(y), size.get(x)));

        // -m puts R.java under package folders in aapt-r, and --output-text-symbols writes the
        // merged R.txt into out, which is read below. aapt gives precedence to the first -S folder
        // that holds a resource, so the app folder is passed before the libraries.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", "21", "--target-sdk-version", "34",
                "-M", manifest.toString(), "-I", framework, "-F", out.resolve("resources.ap_").toString(),
                "-J", out.resolve("aapt-r").toString(), "--output-text-symbols", out.toString()));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // aapt writes into -J but does not create it.
        Files.createDirectories(out.resolve("aapt-r"));
        cmd.add("-S"); cmd.add(stage(appRes, staged.resolve("app")).toString());
        for (Path lib : libs) {
            cmd.add("-S");
            cmd.add(stage(lib.resolve("res"), staged.resolve(lib.getFileName().toString())).toString());
        }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit stops the build before any R class is generated.
        if (aapt.waitFor() != 0) throw new RuntimeException("aapt failed");

        // Values of every symbol, from aapt's R.txt; styleables rebuilt from all R.txt files.
        Map<String, String> values = new LinkedHashMap<>(); // "type name" -> value
        // A TreeMap, so styleables come out in name order and the generated source is the same on
        // every run.
        Map<String, Set<String>> styleables = new TreeMap<>();
        readRTxt(out.resolve("R.txt"), values, styleables);
        Map<Path, Set<String>> libSymbols = new LinkedHashMap<>();
        for (Path lib : libs) {
            Set<String> syms = new LinkedHashSet<>();
            if (Files.exists(lib.resolve("R.txt"))) {
                // A library's own values come from its own build and are discarded. Only its
                // symbol names are kept, so its R class gets the merged ids.
                Map<String, String> v = new LinkedHashMap<>();
                Map<String, Set<String>> st = new TreeMap<>();
                readRTxt(lib.resolve("R.txt"), v, st);
                syms.addAll(v.keySet());
                for (Map.Entry<String, Set<String>> e : st.entrySet()) {
                    // The same styleable declared in several libraries gets the union of all their
                    // children.
                    styleables.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
                    syms.add("styleable " + e.getKey());
                }
            }
            libSymbols.put(lib, syms);
        }
        Map<String, List<String>> styleableOrder = new TreeMap<>();
        for (Map.Entry<String, Set<String>> e : styleables.entrySet()) {
            List<String> children = new ArrayList<>(e.getValue());
            // Children are sorted by unsigned id, so framework attributes (package 0x01) come
            // before app attributes (package 0x7f), and unknown ones (0) come first. The index
            // constants written later are positions in this sorted array.
            children.sort(Comparator.comparingLong(c -> attrId(c, values) & 0xffffffffL));
            styleableOrder.put(e.getKey(), children);
        }

        deleteTree(gen);
        // A null filter gives the app packages every symbol aapt produced.
        writeR(gen, "com.galteren.app", null, values, styleableOrder);
        writeR(gen, "com.galteren.pip_player", null, values, styleableOrder);  // the player's own package
        // done keeps any package from being written twice, including a library that declares one
        // of the app packages.
        Set<String> done = new HashSet<>(Arrays.asList("com.galteren.app", "com.galteren.pip_player"));
        for (Path lib : libs) {
            String pkg = packageOf(lib.resolve("AndroidManifest.xml"));
            // Libraries are skipped if they have no manifest or package, were already written, or
            // had no R.txt symbols.
            if (pkg == null || !done.add(pkg) || libSymbols.get(lib).isEmpty()) continue;
            writeR(gen, pkg, libSymbols.get(lib), values, styleableOrder);
        }

        // Robolectric reads this properties file from the test classpath to find the merged
        // manifest and the resource apk.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.write(cfg, ("android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=com.galteren.app\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Children named android_x are framework attributes. They are looked up in the dump first,
     * then as a static field of android.R$attr, and otherwise give 0. Other children read their
     * "attr name" value from the merged R.txt, for example "0x7f040001" becomes 0x7f040001.
     */
    static int attrId(String child, Map<String, String> values) {
        if (child.startsWith("android_")) {
            // The 8 characters removed are "android_".
            String n = child.substring(8);
            Integer id = frameworkAttrs.get(n);
            if (id != null) return id;
            try {
                return androidAll.loadClass("android.R$attr").getField(n).getInt(null);
            } catch (Exception e) {
                return 0;
            }
        }
        String v = values.get("attr " + child);
        // substring(2) drops the 0x. Long parsing accepts values above Integer.MAX_VALUE before
        // the cast.
        return v == null ? 0 : (int) Long.parseLong(v.substring(2), 16);
    }

    /**
     * The limit of 4 keeps a whole array literal in p[3]. An "int[] styleable Foo {...}" line
     * opens Foo, and a later "int styleable Foo_bar 2" adds child bar. The index is ignored
     * because arrays are rebuilt, and lines with fewer than four tokens are skipped.
     */
    static void readRTxt(Path file, Map<String, String> values, Map<String, Set<String>> styleables) throws IOException {
        String current = null;
        for (String l : Files.readAllLines(file)) {
            String[] p = l.trim().split(" ", 4);
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) {
                current = p[2];
                styleables.computeIfAbsent(current, k -> new LinkedHashSet<>());
            } else if (p[1].equals("styleable")) {
                // A child line counts only if its name has the prefix of the most recent array
                // line.
                if (current != null && p[2].startsWith(current + "_"))
                    styleables.get(current).add(p[2].substring(current.length() + 1));
            } else {
                // Keys look like "string name", the type and the name joined by one space, which
                // writeR splits again.
                values.put(p[1] + " " + p[2], p[3]);
            }
        }
    }

    /**
     * With only set to null every value is written; otherwise just the listed symbols. Types are
     * collected in a TreeMap and become nested classes in name order.
     */
    static void writeR(Path gen, String pkg, Set<String> only, Map<String, String> values,
                       Map<String, List<String>> styleables) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (only != null && !only.contains(e.getKey())) continue;
            String[] tn = e.getKey().split(" ");
            types.computeIfAbsent(tn[0], k -> new StringBuilder())
                    .append("    public static final int ").append(tn[1]).append(" = ").append(e.getValue()).append(";\n");
        }
        // A symbol from a library R.txt that aapt did not compile still gets a constant of 0, so
        // code naming it compiles.
        if (only != null) {
            for (String s : only) {  // symbols of a library with no compiled resource
                String[] tn = s.split(" ");
                if (tn[0].equals("styleable") || values.containsKey(s)) continue;
                types.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("    public static final int ").append(tn[1]).append(" = 0;\n");
            }
        }
        StringBuilder st = new StringBuilder();
        for (Map.Entry<String, List<String>> e : styleables.entrySet()) {
            if (only != null && !only.contains("styleable " + e.getKey())) continue;
            List<String> ch = e.getValue();
            st.append("    public static final int[] ").append(e.getKey()).append(" = {");
            for (int i = 0; i < ch.size(); i++)
                st.append(i == 0 ? "" : ",").append("0x").append(Integer.toHexString(attrId(ch.get(i), values)));
            st.append("};\n");
            // Each index constant is the child's position in the sorted array: the child with the
            // lowest id gets 0.
            for (int i = 0; i < ch.size(); i++)
                st.append("    public static final int ").append(e.getKey()).append('_').append(ch.get(i))
                        .append(" = ").append(i).append(";\n");
        }
        // Styleable lines never reach values, so this block is the only source of the styleable
        // class.
        if (st.length() > 0) types.put("styleable", st);
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        src.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.write(f, src.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String packageOf(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The first package="..." in the raw text is taken without XML parsing; null if there is
        // none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /**
     * For example, values-v31 gives 31 and is skipped, while values-v29 and plain values are kept.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(-|$)");
    /**
     * The leading whitespace is part of the match, so removing an attribute leaves no double
     * space.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    static final Pattern ANDROID_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    static final Pattern ANDROID_STYLEABLE_ATTR = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    static final Pattern IDS = Pattern.compile("@\\+?id/([\\w.]+)");
    /**
     * Matches type="id" before or after name=, filling group 1 or group 2.
     */
    static final Pattern DECLARED_ID = Pattern.compile("<item[^>]*type=\"id\"[^>]*name=\"([\\w.]+)\"|<item[^>]*name=\"([\\w.]+)\"[^>]*type=\"id\"");
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"(\\w+)\">(.*?)</macro>", Pattern.DOTALL);
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL);
    static final Pattern STYLEABLE_CHILD = Pattern.compile("<attr\\s+name=\"([\\w:]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    /** Copies one res folder into dest with the fixes aapt 1 needs; returns dest. */
    static Path stage(Path res, Path dest) throws IOException {
        // XML text is held until every file's macros are collected, because a macro used in one
        // file may be defined in another.
        Map<Path, String> xml = new LinkedHashMap<>();
        Map<String, String> macros = new HashMap<>();
        Set<String> ids = new TreeSet<>(), declared = new HashSet<>();
        // Creating a missing res folder lets Files.walk succeed and produce an empty stage.
        Files.createDirectories(res);
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = res.relativize(p);
                // Files lying directly in res, with no type folder, are skipped.
                if (rel.getNameCount() < 2) continue;
                Matcher v = VERSION.matcher(rel.getName(0).toString());
                if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                Path to = dest.resolve(rel.toString());
                Files.createDirectories(to.getParent());
                if (!p.toString().endsWith(".xml")) {
                    Files.copy(p, to);
                    continue;
                }
                String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                Matcher m = MACRO.matcher(text);
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
                // Definitions are removed because aapt 1 does not know <macro>.
                text = MACRO.matcher(text).replaceAll("");
                xml.put(to, text);
            }
        }
        for (Map.Entry<Path, String> e : xml.entrySet()) {
            String t = e.getValue();
            // The lookahead keeps @macro/foo from touching @macro/foobar; quoteReplacement makes $
            // and \ in the value literal.
            for (Map.Entry<String, String> m : macros.entrySet()) t = t.replaceAll("@macro/" + Pattern.quote(m.getKey()) + "(?!\\w)", Matcher.quoteReplacement(m.getValue()));
            t = drop(t, ANDROID_ATTR, 1);
            t = drop(t, ANDROID_ITEM, 1);
            t = t.replaceAll("<id\\s+name=\"([\\w.]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // A percent dimen such as 50% becomes a fraction item.
            t = t.replaceAll("<dimen\\s+name=\"([\\w.]+)\">([-\\d.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // format is removed from attr elements that name android: attributes, in either
            // attribute order.
            t = t.replaceAll("(<attr\\s+name=\"android:\\w+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:\\w+\")", "<attr $1");
            Matcher sm = STYLEABLE.matcher(t);
            StringBuffer sb = new StringBuffer();
            // Within each declare-styleable, unknown android: children are dropped, then any
            // repeated child name keeps only its first occurrence.
            while (sm.find()) {
                String block = drop(sm.group(), ANDROID_STYLEABLE_ATTR, 1);
                Set<String> seen = new HashSet<>();
                Matcher cm = STYLEABLE_CHILD.matcher(block);
                StringBuffer b2 = new StringBuffer();
                while (cm.find()) cm.appendReplacement(b2, Matcher.quoteReplacement(seen.add(cm.group(1)) ? cm.group() : ""));
                cm.appendTail(b2);
                sm.appendReplacement(sb, Matcher.quoteReplacement(b2.toString()));
            }
            sm.appendTail(sb);
            t = sb.toString();
            // Every @id/ and @+id/ reference is collected; those not declared as id items are
            // declared in the generated values file.
            Matcher im = IDS.matcher(t);
            while (im.find()) ids.add(im.group(1));
            Matcher dm = DECLARED_ID.matcher(t);
            while (dm.find()) declared.add(dm.group(1) != null ? dm.group(1) : dm.group(2));
            Files.write(e.getKey(), t.getBytes(StandardCharsets.UTF_8));
        }
        ids.removeAll(declared);
        // Ids containing dots are left out.
        ids.removeIf(i -> i.contains("."));
        Path idFile = dest.resolve("values/zz_staged_ids.xml");
        Files.createDirectories(idFile.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        // The file is written even when no id is missing, holding an empty resources element.
        Files.write(idFile, sb.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
        return dest;
    }

    /** Removes each match whose android: name (group g) the framework apk does not know. */
    static String drop(String text, Pattern p, int g) {
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // For example, android:foo="..." is kept only if the framework dump listed foo.
            boolean known = frameworkAttrs.containsKey(m.group(g));
            m.appendReplacement(sb, Matcher.quoteReplacement(known ? m.group() : ""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parents, so each folder is empty when
            // deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
