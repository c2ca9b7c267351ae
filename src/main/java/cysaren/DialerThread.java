/*
 * Dials the selected broker contact's phone number on a background thread by passing a tel: URI to
 * the platform.
 */
package cysaren;

import javax.microedition.midlet.MIDlet;

final class DialerThread implements Runnable {
    private final BrokerListScreen screen;

    DialerThread(BrokerListScreen s) {
        screen = s;
        new Thread(this).start();
    }

    public final void run() {
        try {
            ContactEntry contact = (ContactEntry) screen.filteredItems.elementAt(screen.selectedIndex);

            String telUri = "tel:" + contact.tel;

            // Cast CMainMIDlet.instance to MIDlet to call platformRequest()
            boolean success = ((MIDlet) CMainMIDlet.instance).platformRequest(telUri);

            // platformRequest returns true when the MIDlet must exit before the call can proceed,
            // so the app quits.
            if (success) {
                CMainMIDlet.quit();
            }
        } catch (Exception ex) {
        }
    }
}
