// Stand-in for Play Core's "request review flow" call sent to the bound review service. This
// build never has a service (no Play Store), so it is never run and does nothing.
package app.asset;

import i.f_2;
import play.tasks.TaskCompletionSource;

public final class g_2 implements Runnable {
    public g_2(f_2 service, TaskCompletionSource<?> completion, TaskCompletionSource<?> result, int kind) {
    }

    @Override
    public void run() {
    }
}
