// Build tool (run by app/pom.xml): copies the app's sources into the folder that Kotlin and javac
// compile, leaving out the files and folders named in the list (one path a line, relative to the
// source root; a line ending in / names a folder; text after # is a note).
// Usage: java tools/StageSources.java <source root> <list> <destination>
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class StageSources {
    public static void main(String[] a) throws IOException {
        Path root = Paths.get(a[0]), dest = Paths.get(a[2]);
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get(a[1]))) {
            String p = l.replaceAll("#.*", "").trim();
            if (!p.isEmpty()) out.add(p);
        }
        if (Files.exists(dest)) {
            try (Stream<Path> s = Files.walk(dest)) {
                for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
            }
        }
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = root.relativize(p).toString().replace('\\', '/');
                if (out.stream().anyMatch(o -> o.endsWith("/") ? rel.startsWith(o) : rel.equals(o))) continue;
                Path to = dest.resolve(rel);
                Files.createDirectories(to.getParent());
                Files.copy(p, to);
            }
        }
    }
}
