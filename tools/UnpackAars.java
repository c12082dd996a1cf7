// Build tool (run by android-libs/pom.xml): unpacks each AAR's classes.jar and libs/*.jar into
// a class folder, and stages its res/, R.txt and AndroidManifest.xml for tools/Resources.java.
// Usage: java tools/UnpackAars.java <aar dir> <class dir> <res stage dir>
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), stage = Paths.get(args[2]);
        Files.createDirectories(classes);
        // listFiles returns null when the folder is missing, and then nothing is unpacked.
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files == null) return;
        for (File aar : files) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            // Each AAR's base name becomes its stage folder, one folder per library for Resources.
            Path out = stage.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // All jars unpack into one shared class folder.
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path p = out.resolve(n).normalize();
                        // Entries whose normalized path leaves the stage folder are skipped.
                        if (!p.startsWith(out.normalize())) continue;
                        Files.createDirectories(p.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static void unjar(InputStream raw, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(raw);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // && binds tighter than ||: directories, META-INF entries other than services files
            // and .kotlin_module files, and every module-info.class are skipped.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")
                    && !n.endsWith(".kotlin_module") || n.endsWith("module-info.class")) continue;
            Path p = classes.resolve(n).normalize();
            if (!p.startsWith(classes)) continue;
            Files.createDirectories(p.getParent());
            // A services file that already exists is merged line by line, without duplicates, so
            // providers from several jars all stay listed.
            if (n.startsWith("META-INF/services/") && Files.exists(p)) {
                java.util.List<String> have = Files.readAllLines(p);
                for (String l : new String(in.readAllBytes(), "UTF-8").split("\\R"))
                    if (!have.contains(l)) have.add(l);
                Files.write(p, have);
                continue;
            }
            // A class present in several jars ends up as the copy from the last jar unpacked.
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
