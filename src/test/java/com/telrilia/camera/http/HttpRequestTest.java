package com.telrilia.camera.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import host.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private MakerServer server;

    /** Records the one answer a request gives; onSuccess is recorded as code 1000+code. */
    static class Answer implements HttpRequest.RequestIFace {
        int code = -99;
        String text;

        @Override
        public void onSuccess(int code, String msg, String info1, String info2, int result) {
            this.code = 1000 + code;
            this.text = msg;
        }

        @Override
        public void onFail(int errorCode, String error) {
            this.code = errorCode;
            this.text = error;
        }
    }

    @Before
    public void setUp() {
        server = MakerServer.start();
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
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
    public void activationCodeIsRefusedWithTheServersReason() {
        Answer answer = new Answer();
        HttpRequest.getADASCode(codeRequest(), answer);
        assertEquals(2, answer.code);
        assertTrue(answer.text, answer.text.contains("0123456789ABCDEF") && answer.text.contains("no ADAS licence"));
    }

    @Test
    public void noServerAddressOrNoServerIsNoNetwork() {
        System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
        Answer unset = new Answer();
        HttpRequest.getADASCode(codeRequest(), unset);
        assertEquals(HttpRequest.ERROR_NO_NETWORK, unset.code);

        MakerServer gone = MakerServer.start();
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, gone.baseUrl());
        gone.stop();
        Answer unreachable = new Answer();
        HttpRequest.getADASCode(codeRequest(), unreachable);
        assertEquals(HttpRequest.ERROR_NO_NETWORK, unreachable.code);
    }
}
