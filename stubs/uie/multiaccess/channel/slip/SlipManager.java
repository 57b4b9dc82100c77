// Stand-in for the native lwIP SLIP manager (JNI): keeps the attached SlipInterfaces; with no IP stack there
// is no output queue, so flush has nothing to wait for.
package uie.multiaccess.channel.slip;

import java.util.ArrayList;
import java.util.List;

public class SlipManager {

    private static final SlipManager INSTANCE = new SlipManager();

    private final List<SlipInterface> interfaces = new ArrayList<SlipInterface>();

    public static SlipManager getInstance() {
        return INSTANCE;
    }

    synchronized void add(SlipInterface slip) {
        interfaces.add(slip);
    }

    synchronized void remove(SlipInterface slip) {
        interfaces.remove(slip);
    }

    /** Drops the frames half received on every attached interface. */
    public synchronized void reset() {
        for (SlipInterface slip : interfaces) {
            slip.reset();
        }
    }

    public void flush() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
}
