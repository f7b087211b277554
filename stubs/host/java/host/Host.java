package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the Android device that runs the app: Robolectric is the host. Runs the main
 * method of the class named by the first argument (Keyer when there is none) inside
 * Robolectric's Android, with the app's manifest and resources, then ends the process.
 */
public class Host {
    public static void main(String[] args) {
        System.setProperty("host.main", args.length > 0 ? args[0] : Keyer.class.getName());
        Result result = JUnitCore.runClasses(Sandbox.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Sandbox {
        @Test
        public void run() throws Exception {
            Class.forName(System.getProperty("host.main"))
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) new String[0]);
        }
    }
}
