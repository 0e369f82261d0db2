// Stand-in for com.bsoft.core.AdCloseListener (the maker's ad library, not served).
package com.bsoft.core;

/**
 * Told when an ad has been closed.
 */
public interface AdCloseListener {
    void onAdClosed();
}
