/*
 * Runs ApiRequest against the local content server that StandInServer starts behind the JVM's HTTP
 * proxy. A signed, encrypted game-detail request should come back OK with the game's name, an
 * unknown address should give SERVER_ERROR, and a proxy port with no listener should give
 * NETWORK_ERROR.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    @Before
    public void setUp() throws IOException {
        StandInServer.start();
        ApiUrls.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signedEncryptedRequestGetsTheGame() {
        ApiRequest request = new ApiRequest(ApiUrls.GAME_DETAIL);
        request.setSigned(true);
        request.setEncrypted(true);
        request.addParam("gameId", "103");
        assertEquals(ApiRequest.ResponseStatus.OK, request.execute());
        assertEquals("Sky Pirates", request.getResult().optString("displayName"));
    }

    @Test
    public void unknownAddressIsServerError() {
        assertEquals(ApiRequest.ResponseStatus.SERVER_ERROR,
                new ApiRequest("http://content.playhub.example/contentapi/tv/none").execute());
    }

    @Test
    public void unreachableServerIsNetworkError() throws IOException {
        // Binding port 0 and then closing the socket leaves a free port where nothing listens, so
        // the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        try {
            assertEquals(ApiRequest.ResponseStatus.NETWORK_ERROR, new ApiRequest(ApiUrls.TABS).execute());
        } finally {
            // Points the proxy back at the running server: start only sets the properties again,
            // and later tests depend on them.
            StandInServer.start();
        }
    }
}
