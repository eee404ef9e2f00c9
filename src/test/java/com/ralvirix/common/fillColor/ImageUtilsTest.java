/*
 * Exercises image helpers from several classes on real bitmaps: stitching step images together
 * with their text, fitting a text line into a fixed box, drawing grading marks over an answer
 * region, turning a JPEG file into a PDF, and hashing the app's signing certificate. Two private
 * helpers build solid-colour bitmaps and their base64 text on a single line. The tests feed that
 * text in, decode the result again and check sizes and pixels.
 */
package com.ralvirix.common.fillColor;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.PDFFile;
import com.ralvirix.common.SignatureUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The image utilities: stitching steps, resizing lines, base64 decoding, PDF, app signature. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Removes any line breaks from the encoding, giving one unbroken string for the JSON fields
     * and decoders below.
     */
    private static String b64(Bitmap b) {
        return Base64Tools.bitmapToBase64(b).replaceAll("\\n", "");
    }

    @Test
    public void stemImageMergeJoinsContentAndImages() throws Exception {
        JSONArray steps = new JSONArray()
                .put(new JSONObject().put("content", "x+1").put("imagedata", b64(solid(40, 20, Color.RED))))
                .put(new JSONObject().put("content", "=2").put("imagedata", b64(solid(30, 25, Color.BLUE))));
        // The images sit side by side: the widths add up (40 + 30 = 70), the height is that of the
        // taller image (25), and the contents are joined in order.
        JSONObject merged = ProcessPicture.stemImageMerge(steps);
        assertEquals("x+1=2", merged.getString("content"));
        assertEquals("text", merged.getString("type"));
        // The merged imagedata is plain base64, so a data prefix is put in front before
        // base64ToBitmap decodes it.
        Bitmap image = ImageBase64Utils.base64ToBitmap("data:image/png;base64," + merged.getString("imagedata"));
        assertEquals(70, image.getWidth());
        assertEquals(25, image.getHeight());
    }

    @Test
    public void resizeLineImageShrinksAndPadsWithThePaperColour() {
        Bitmap line = solid(600, 40, Color.WHITE);
        for (int x = 0; x < 600; x++) for (int y = 15; y < 25; y++) line.setPixel(x, y, Color.BLACK);
        // Fitting 600 by 40 into 300 wide halves it to 20 px high. Centred in 64 rows, the black
        // band (rows 15 to 24) lands around rows 29 to 34, so row 32 is ink and row 2 is padding.
        Bitmap out = Base64Tools.stringToBitmap(new RecognizedImageUtils().resizeLineImage(b64(line), 64, 300));
        assertEquals(300, out.getWidth());
        assertEquals(64, out.getHeight());
        assertEquals(Color.WHITE, out.getPixel(150, 2));     // padding in the mode (paper) colour
        // Integer division by 64 gives zero only when red is below 64, that is, when the pixel
        // stayed dark after scaling.
        assertEquals(0, Color.red(out.getPixel(150, 32)) / 64); // the line, centred
    }

    @Test
    public void eachMarkLetsTheAnswerUnderItShowThrough() throws Exception {
        Bitmap page = solid(200, 100, Color.WHITE);
        for (int x = 0; x < 200; x++) for (int y = 60; y < 70; y++) page.setPixel(x, y, Color.BLACK); // the answer
        for (String mark : new String[]{"OK", "ERROR", "OKANDERROR", "DOUBT_NOSUPPORT"}) {
            // Each mark is drawn over the region given as four numbers. A mark that drew nothing
            // would return pixels equal to the page, which the sameAs check rejects.
            Bitmap marked = new DrawImgOKORERROR(RuntimeEnvironment.getApplication()).drawCutImgBitmap(page, new JSONArray("[0,50,200,100]"), mark);
            assertFalse(mark, marked.sameAs(page));
            for (int x = 0; x < 200; x += 4) {
                int ink = marked.getPixel(x, 65), paper = marked.getPixel(x, 55);
                // Sampling every fourth column, row 65 (inside the black band) must stay darker
                // than row 55 (paper) by more than 150 in summed RGB, so no mark hides the answer
                // beneath it.
                assertTrue(mark, Color.red(ink) + Color.green(ink) + Color.blue(ink) + 150 < Color.red(paper) + Color.green(paper) + Color.blue(paper));
            }
        }
    }

    @Test
    public void pdfFromImage() throws Exception {
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            solid(200, 100, Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // imageToPDF returns the path of the written file. Only the %PDF header and a size above
        // 1000 bytes are checked, not the page content.
        String pdf = new PDFFile(RuntimeEnvironment.getApplication()).imageToPDF(jpg.getPath());
        byte[] bytes = Files.readAllBytes(new File(pdf).toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, "ISO-8859-1"));
        assertTrue(bytes.length > 1000);
    }

    @Test
    public void signatureIsTheMd5OfTheAppCertificate() throws Exception {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ralvirix.review");
        // The certificate is given as hex text for the bytes 0a 0b ff. The expected value is their
        // MD5 in lower case with two digits per byte (leading zeros kept), so getSignature must
        // hash this package's certificate and format it the same way.
        info.signatures = new Signature[]{new Signature("0a0bff")};
        byte[] md5 = MessageDigest.getInstance("MD5").digest(new byte[]{0x0a, 0x0b, (byte) 0xff});
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), new SignatureUtil(RuntimeEnvironment.getApplication()).getSignature());
    }
}
