// Stand-in Minecraft server for EpicSafePvp, not the real thing: loads plug-ins and plays console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * java -jar standin-server.jar [WorldGuard] [Towny] [GriefPrevention] [Essentials] [PlaceholderAPI]
 * in the folder that holds plugins/. Console lines come from standard input until stop or its end.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."), System.out::println);
        server.enableHooks(List.of(args));
        server.loadJars();
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // Ticks keep their 50 ms pace between lines; a line runs as soon as it arrives.
        long nextTick = System.currentTimeMillis() + 50;
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                if (!server.run(line)) break;
                nextTick = Math.max(nextTick, System.currentTimeMillis());
                continue;
            }
            server.tick();
            nextTick += 50;
        }
        server.stop();
    }
}
