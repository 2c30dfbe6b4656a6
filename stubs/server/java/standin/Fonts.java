package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import standin.Server.Fail;
import standin.Server.Reply;

/**
 * Stand-in for the font host https://api.font-host.example as FontDownload fetches from it, part
 * of the stand-in server. It can only serve a font this machine has: any GET naming a .ttf, .otf
 * or .ttc file answers the first font under /usr/share/fonts of that kind (else of any kind), so
 * the app's fixed size and SHA-256 check rejects it, as it should.
 */
final class Fonts {
    static final String HOST = "api.font-host.example";

    void routes(Server s) {
        s.on(HOST, "GET", "/.*", r -> {
            String asked = r.exchange.getRequestURI().toString().replaceAll(".*\\.(ttf|otf|ttc)\\b.*", "$1");
            Path root = Path.of("/usr/share/fonts");
            if (!Files.isDirectory(root)) throw new Fail(404, "FONT_NOT_FOUND");
            try (Stream<Path> files = Files.walk(root)) {
                List<Path> fonts = files.filter(file -> file.toString().matches(".*\\.(ttf|otf|ttc)")).sorted().toList();
                Path font = fonts.stream().filter(file -> file.toString().endsWith("." + asked)).findFirst()
                        .orElse(fonts.isEmpty() ? null : fonts.get(0));
                if (font == null) throw new Fail(404, "FONT_NOT_FOUND");
                return new Reply(200, "application/octet-stream", Files.readAllBytes(font));
            }
        });
    }
}
