/*
 * Part of the quote-server stand-in (see QuoteServer): the market data requests.
 */
package quoteserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Market {
    private final QuoteServer server;

    Market(QuoteServer server) {
        this.server = server;
    }

    boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        return false;
    }
}
