import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * UnpackAars AAR_DIR CLASSES_DIR: unpacks each AAR_DIR/NAME.aar (newer than AAR_DIR/NAME/) into AAR_DIR/NAME
 * (res/, AndroidManifest.xml, R.txt) and extracts its classes.jar and libs/*.jar into CLASSES_DIR.
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path classes = Path.of(args[1]);
        for (File aar : new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"))) {
            File out = new File(aar.getPath().replaceAll("\\.aar$", ""));
            if (out.isDirectory() && out.lastModified() >= aar.lastModified()) continue;
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar.toPath()))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        extract(new ZipInputStream(new ByteArrayInputStream(in.readAllBytes())), classes);
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        copy(in, out.toPath(), n);
                    }
                }
            }
            out.mkdirs();
            out.setLastModified(System.currentTimeMillis());
        }
    }

    static void extract(ZipInputStream jar, Path dir) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) copy(jar, dir, e.getName());
        }
    }

    static void copy(InputStream in, Path dir, String name) throws IOException {
        Path to = dir.resolve(name).normalize();
        if (!to.startsWith(dir)) return;
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
