// The start: runs the app on the stand-ins the way a phone would start it (not a test).
// mvn -q -B test -Dtest=StartApp   -> target/start/screen.png and target/start/screen.txt
package standin;

import android.support.v4.view.ViewPager;

import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.BootPageActivity;
import com.zallatec.xqb.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the stand-in servers on free local ports, points the app at them, taps the launcher icon, and plays the
 * host (permissions granted, looper and timers run). On a first run the guide shows; the harness turns to its last
 * page and taps "finish" as the user would, then waits for the main screen and leaves its picture and text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        host.waitFor(() -> host.current() instanceof BootPageActivity || host.current() instanceof MainActivity, 8000);
        if (host.current() instanceof BootPageActivity) {
            host.run(1500);
            ViewPager pager = (ViewPager) host.current().findViewById(R.id.viewpager_launcher);
            pager.setCurrentItem(1);
            host.run(500);
            pager.setCurrentItem(2);
            host.run(500);
            host.click(pager.findViewById(R.id.finish));
        }
        host.waitForScreen(MainActivity.class, 8000);
        host.run(3000);
        File dir = new File("target/start");
        host.screenshot(new File(dir, "screen.png"));
        String text = host.dump();
        Files.write(new File(dir, "screen.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
        System.out.println("backend " + Backend.start().baseUrl() + ", long connection port " + LongConnection.start().port());
        System.out.println("screenshot: " + new File(dir, "screen.png").getAbsolutePath());
    }
}
