// Stand-in for Play Core's connection to the store's review service: b runs a request against
// the bound service and completes the given task. Never created here (no Play Store).
package i;

import play.tasks.TaskCompletionSource;

public interface ServiceClient {
    void b(Runnable request, TaskCompletionSource<?> completion);
}
