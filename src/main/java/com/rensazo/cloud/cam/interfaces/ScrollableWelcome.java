/*
 * Declares two operations: jump to a numbered page, and finish the flow.
 */
package com.rensazo.cloud.cam.interfaces;

public interface ScrollableWelcome {
    void scrollToPage(int page);

    void finishWelcome();
}
