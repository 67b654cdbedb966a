import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.github.welrarex.monitor.FireMonitors;
import com.github.welrarex.monitor.Monitors;
import com.github.welrarex.monitor.util.LogUtil;

/**
 * Watches an "order" operation with some failures and raises an SMS alert while its failure
 * rate is above 20 percent. Expects the SMS gateway (stubs/SmsGateway.java) on port 8090.
 */
public class Example {

    /**
     * Every third call fails, so the failed rate stays above 20 percent and the alert is raised.
     * The log line appears only once Monitors has closed its first window.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File("target/example-log");
        dir.mkdirs();
        LogUtil.setLoggerDir(dir.getPath());
        // With fireUpper 3, the SMS goes out once three fires have been counted. With fireRate 60,
        // a repeat waits 60 s.
        FireMonitors.registeFireEvent("order-failed", "13800000001,13800000002", 3, 60);

        for (int i = 0; i < 40; i++) {
            // A refused entry gets no exit. Only entered calls are counted.
            if (!Monitors.entry("order")) {
                continue;
            }
            Thread.sleep(5L);
            // The second argument is success, so i = 0, 3, …, 39 fail: 14 of 40 calls, 35 percent.
            Monitors.exit("order", i % 3 != 0);
            if (Monitors.getFailedRate("order") > 20) {
                FireMonitors.fire("order-failed", "order failed rate " + Monitors.getFailedRate("order") + "%");
            }
        }

        // The window's line is written 10 s after Monitors loads; the alert goes out at the
        // first 5 s check, before that.
        File log = new File(dir, "monitor.log");
        String text = "";
        // The name follows two spaces in a window line, as in "time  order:…".
        while (!text.contains("  order:")) {
            Thread.sleep(200L);
            if (log.exists()) {
                text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            }
        }
        System.out.println("monitor.log:");
        System.out.print(text);
        System.exit(0);
    }
}
