/* Stand-in for the device SDK's IMessageFilter (the SDK is the maker's and not served). */
package me.welvelor.sdk.dispatcher;

public interface IMessageFilter {
    boolean doFilter(String raw);
}
