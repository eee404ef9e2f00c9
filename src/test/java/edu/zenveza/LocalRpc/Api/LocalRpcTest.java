/*
 * Exercises the local RPC client against an RpcStandIn server started on the configured host,
 * which must be loopback, and ports 9090, 9104 and 9106. The server records each request as
 * "port:body", records watchdog calls as "port:port", and can be told to fail pings. The tests
 * cover region proposal on a drawn page, service calls with a plain string and with typed input,
 * and lookups of services by name. They also cover a port override from a config file and the
 * restart request after failed pings.
 */
package edu.zenveza.LocalRpc.Api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvirix.common.fillColor.DeepLearningModel;
import com.ralvirix.common.fillColor.RegionContent;
import com.ralvirix.common.fillColor.RegionProposalImpl;
import com.ralvirix.common.fillColor.RpcServiceInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import rpcstandin.RpcStandIn;

import static org.junit.Assert.*;

/**
 * The local RPC client against the Thrift stand-in (stubs/rpc) on the rpc.host loopback address:
 * region proposal with layout analysis, calls, service lookup, config file, watchdog restart.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRpcTest {
    private static RpcStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        String host = MathRpcConfig.getServiceIpAddress();
        // A non-loopback host would send the test traffic off the machine.
        assertTrue("RPC host must be loopback: " + host, host.startsWith("127."));
        if (standIn == null) {
            standIn = RpcStandIn.start(host, 9090, 9104, 9106);
        }
    }

    /** A page: a line at the edge, a printed+handwritten group at the top and one at the centre. */
    private static String page() throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.BLACK);
        g.fillRect(40, 3, 200, 5);      // touches the top edge: dropped
        g.fillRect(50, 20, 301, 16);    // printed, top group
        g.fillRect(80, 120, 241, 16);   // printed, centre group
        g.fillRect(80, 145, 201, 16);   // printed, centre group
        // Blue marks handwriting and black marks print; the page comment names the groups they
        // form.
        g.setColor(new Color(20, 40, 210));
        g.fillRect(60, 45, 141, 16);    // handwriting, top group
        g.fillRect(90, 170, 161, 21);   // handwriting, centre group
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG then Base64 is the form the "img" field carries to regionPropose.
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void regionProposalReturnsTheSectionNearestTheCentre() throws Exception {
        String result = new RegionProposalImpl().regionPropose(new org.json.JSONObject().put("img", page()));
        // The centre group spans x 80..320 (80+241-1) and y 120..190 (170+21-1), and holds the
        // page centre (200,150). The top group (y 20..60) does not, so only the centre group's
        // left, top, right, bottom comes back.
        assertEquals("{\"section\":[80,120,320,190]}", result);
        // the start-up message to the manage port is valid JSON naming that port
        String start = standIn.requests.stream().filter(r -> r.startsWith("9090:")).findFirst().get();
        assertEquals("9090", JSON.parseObject(start.substring(5)).getJSONArray("deepLearningModels")
                .getJSONObject(0).getString("model"));
    }

    @Test
    public void callsLookupsAndConfigFile() throws Exception {
        // TEXT_MATCH_SERVICE resolves to the server on 9106, as the port in its reply shows.
        MathLocalRpcApi api = RpcFactory.getMathLocalRpcApi(MathRpcConfig.VisionService.TEXT_MATCH_SERVICE);
        assertNotNull(api);
        JSONObject reply = JSON.parseObject(api.callRpcService("abc"));
        assertEquals(9106, (int) reply.getInteger("port"));
        assertEquals("001", reply.getJSONArray("models").getString(0));
        // A plain string goes out wrapped as model "001" with the string as its content.
        assertTrue(standIn.requests.contains("9106:{\"deepLearningModels\": [{\"model\": \"001\",\"content\": \"abc\"}]}"));

        DeepLearningModel model = new DeepLearningModel();
        model.setModel("007");
        model.setContent(new RegionContent());
        RpcServiceInput input = new RpcServiceInput();
        input.setDeepLearningModels(Collections.singletonList(model));
        // Typed input keeps its own model name, which the reply echoes as "007".
        assertEquals("007", JSON.parseObject(api.callRpcService(input)).getJSONArray("models").getString(0));

        // FIGURE_DETECT_SERVICE maps to 9093, where nothing listens, so the factory gives null
        // rather than throwing.
        assertNull("no service on 9093", RpcFactory.getMathLocalRpcApi(MathRpcConfig.VisionService.FIGURE_DETECT_SERVICE));
        assertFalse(new MathLocalRpcApi().initRpcService("no such service"));
        MathRpcConfig config = MathRpcConfig.getInstance();
        // Lookups by display name: "figure symbol recognize" gives SYMBOL_RECOGNIZE_SERVICE, and
        // "figure symbol detect" gives port 9094.
        assertSame(MathRpcConfig.VisionService.SYMBOL_RECOGNIZE_SERVICE, config.getVisionServiceByName("figure symbol recognize"));
        assertEquals(9094, config.getServicePort("figure symbol detect"));

        // math-local-rpc/RPC.conf, relative to the working directory, overrides the built-in port,
        // so TEXT_MATCH_SERVICE reads 9110 instead of 9106. The finally block deletes it so later
        // lookups see the defaults again.
        File conf = new File("math-local-rpc", "RPC.conf");
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), "TEXT_MATCH_SERVICE_PORT=9110\n".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals(9110, config.getServicePort(MathRpcConfig.VisionService.TEXT_MATCH_SERVICE));
        } finally {
            conf.delete();
            conf.getParentFile().delete();
        }
    }

    /** Three failed pings in a row make the client ask for the service's restart. */
    @Test(timeout = 30000)
    public void failedPingsRequestARestart() throws Exception {
        // A live client for the region proposal service is needed before pings are made to fail.
        assertNotNull(RpcFactory.createMathLocalRpcApi(MathRpcConfig.VisionService.REGION_PROPOSAL_SERVICE));
        standIn.failPings = true;
        try {
            // Polls every 100 ms until the server records a watchdog call from 9090 to 9104; the
            // 30-second timeout ends the test if it never comes.
            while (!standIn.watchdogs.contains("9090:9104")) { // to the manage port
                Thread.sleep(100);
            }
        } finally {
            // Pings are restored even on timeout, so the shared server keeps answering for the
            // other tests.
            standIn.failPings = false;
        }
    }
}
