// Stand-in for Google Play services base (not served in any registry): a result that arrives
// later. Whoever makes it completes it with setResult; the callback then runs on the main looper,
// await blocks until then.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class PendingResult<R extends Result> {
    private final CountDownLatch done = new CountDownLatch(1);
    private R result;
    private ResultCallback<? super R> callback;

    public synchronized void setResult(R result) {
        this.result = result;
        done.countDown();
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    public R await() {
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt before setResult gives null here. Play services instead returns a
            // result whose status is interrupted.
            Thread.currentThread().interrupt();
        }
        return result;
    }

    private void deliver() {
        if (result != null && callback != null) {
            final R r = result;
            final ResultCallback<? super R> c = callback;
            callback = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    c.onResult(r);
                }
            });
        }
    }
}
