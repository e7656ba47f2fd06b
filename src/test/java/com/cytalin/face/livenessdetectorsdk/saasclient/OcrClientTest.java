package com.cytalin.face.livenessdetectorsdk.saasclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.datatype.UserInfo;
import com.cytalin.faceservice.FaceServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrClientTest {

    private static OcrClient client(int port) throws IOException {
        OcrClient client = new OcrClient(new UserInfo(new AccessInfo("id-1", "secret-1")));
        client.mURLOCR = "http://127.0.0.1:" + port + new URL(client.mURLOCR).getPath();
        return client;
    }

    /** A small JPEG with a COM segment holding the given text right after SOI. */
    private static byte[] jpegWithComment(String comment) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(image, 0, 2);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) ((text.length + 2) >> 8), (byte) (text.length + 2)});
        out.write(text);
        out.write(image, 2, image.length - 2);
        return out.toByteArray();
    }

    private static OcrResult ocr(byte[] content) throws Exception {
        FaceServiceStub stub = new FaceServiceStub(0, "id-1", "secret-1");
        stub.start();
        try {
            return client(stub.port()).doIdCardOCR("session-1", OcrClient.OCR_TYPE_BACK, content);
        } finally {
            stub.stop();
        }
    }

    @Test
    public void readsCardFieldsFromImage() throws Exception {
        OcrResult result = ocr(jpegWithComment("agency=北京市公安局\nvalid_date_end=20400101\n"));
        assertEquals(0, result.rtn);
        assertEquals("北京市公安局", result.agency);
        assertEquals("20400101", result.validDateEnd);
        assertEquals(OcrResult.RESULT_TYPE_BACK, result.idCardType);
    }

    @Test
    public void dataThatIsNoImageIsRefused() throws Exception {
        OcrResult result = ocr("agency=北京市公安局".getBytes(StandardCharsets.UTF_8));
        assertNotEquals(0, result.rtn);
        assertEquals("", result.agency);
        assertEquals(OcrResult.RESULT_TYPE_INVALID, result.idCardType);
    }

    @Test
    public void answerWithoutCardTypeKeepsInvalidType() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = "{\"rtn\":0,\"idcard_ocr_result\":{\"name\":\"张三\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            OcrResult result = client(server.getAddress().getPort())
                    .doIdCardOCR("session-1", OcrClient.OCR_TYPE_AUTO, "aGk=");
            assertEquals("张三", result.name);
            assertEquals(OcrResult.RESULT_TYPE_INVALID, result.idCardType);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resultSurvivesToStringAndFromString() {
        OcrResult result = new OcrResult();
        result.name = "张三";
        result.citizenId = "11010519491231002X";
        result.rtn = 0;
        result.idCardType = OcrResult.RESULT_TYPE_FRONT;
        OcrResult copy = new OcrResult();
        copy.fromString(result.toString());
        assertEquals("张三", copy.name);
        assertEquals(OcrResult.RESULT_TYPE_FRONT, copy.idCardType);
        assertEquals(result.toString(), copy.toString());
    }
}
