/*
 * Checks that HttpRequest.getADASCode reports ERROR_NO_NETWORK through onFail in two cases: when
 * the server URL system property is unset, and when it points at a MakerServer that has already
 * been stopped. The @After clears the property, so other tests start without it.
 */
package com.telrilia.camera.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import host.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /** Records the code of the one answer a request gives; onSuccess is recorded as code 1000+code. */
    static class Answer implements HttpRequest.RequestIFace {
        /**
         * -99 means no callback has been heard yet.
         */
        int code = -99;

        @Override
        public void onSuccess(int code, String msg, String info1, String info2, int result) {
            this.code = 1000 + code;
        }

        @Override
        public void onFail(int errorCode, String error) {
            this.code = errorCode;
        }
    }

    @After
    public void noServer() {
        System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
    }

    private static HashMap<String, String> codeRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", "0123456789ABCDEF");
        params.put("customid", "1");
        params.put("version", "1");
        return params;
    }

    @Test
    public void noServerAddressOrNoServerIsNoNetwork() {
        System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
        Answer unset = new Answer();
        HttpRequest.getADASCode(codeRequest(), unset);
        assertEquals(HttpRequest.ERROR_NO_NETWORK, unset.code);

        MakerServer gone = MakerServer.start();
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, gone.baseUrl());
        // Stopping the server after taking its URL leaves an address that nothing listens on. The
        // code is read right after the call, so getADASCode must call back before it returns.
        gone.stop();
        Answer unreachable = new Answer();
        HttpRequest.getADASCode(codeRequest(), unreachable);
        assertEquals(HttpRequest.ERROR_NO_NETWORK, unreachable.code);
    }
}
