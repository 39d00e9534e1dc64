/* Stand-in for the device SDK's MessageCounter (the SDK is the maker's and not served): the next
 * message id. */
package me.welvelor.sdk.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageCounter {
    private static final AtomicInteger sCount = new AtomicInteger();

    public static int increaseCount() {
        return sCount.incrementAndGet();
    }
}
