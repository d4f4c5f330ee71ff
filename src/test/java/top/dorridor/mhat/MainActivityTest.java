/*
 * MainActivity's jobs, each sent through its channel on an activity that Robolectric started,
 * with requests completed as Android completes them.
 */
package top.dorridor.mhat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Each test gets a new activity from start(); await() on a Reply yields the value, code, message
 * or notImplemented flag checked here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel for available, elapsedRealtime, setSecure and authenticate; MEDIA carries the file,
     * image, recording and permission jobs.
     */
    private static final String SECURITY = "top.dorridor.mhat/security";
    private static final String MEDIA = "top.dorridor.mhat/media";
    private MainActivity activity;
    /**
     * Bound to the activity built in start(); a test that builds a second activity keeps this
     * shadow on the first.
     */
    private ShadowActivity shadow;

    @Before
    public void start() {
        // setup() moves the activity through create, start and resume, so it is on screen before
        // any request.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    private Reply media(String method, Object... arguments) {
        return Reply.send(activity, MEDIA, method, arguments);
    }

    /**
     * PNG is lossless, so exact colour assertions such as Color.RED hold after decoding; the file
     * sits in the cache dir so uriOf can serve it.
     */
    private File image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Uri uriOf(File file) {
        // The authority must be the one the activity's own content URIs use; the share test checks
        // the same prefix.
        return FileProvider.getUriForFile(activity, "top.dorridor.mhat.fileprovider", file);
    }

    /**
     * Only the URI is set, as a picker's result carries its choice in the intent's data.
     */
    private static Intent picked(Uri uri) {
        return new Intent().setData(uri);
    }

    /** Completes the next started request with the user's choice, as Android delivers it. */
    private void answer(int resultCode, Intent data) {
        // getNextStartedActivityForResult takes the request off the queue, so each call answers
        // the oldest request still open.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** Completes the last permission request, as Android delivers the user's choice. */
    private void answerPermission(boolean granted) {
        String[] permissions = shadow.getLastRequestedPermission().requestedPermissions;
        if (granted) {
            // Granting in the application first keeps later permission checks consistent with the
            // result delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        // This who-string is how Activity routes a result to onRequestPermissionsResult; -1 is
        // RESULT_OK.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", shadow.getLastRequestedPermission().requestCode, -1, data);
    }

    /**
     * Makes the biometric manager report it cannot authenticate, which both available and
     * authenticate observe.
     */
    private void noBiometrics() {
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void availableAndElapsedRealtime() throws Exception {
        assertEquals(Boolean.TRUE, Reply.send(activity, SECURITY, "available").await().value);
        assertTrue(Reply.send(activity, SECURITY, "elapsedRealtime").await().value instanceof Long);
        noBiometrics();
        // The same call flips to FALSE once biometrics are unavailable.
        assertEquals(Boolean.FALSE, Reply.send(activity, SECURITY, "available").await().value);
    }

    @Test
    public void setSecureTogglesFlag() throws Exception {
        // setSecure answers null and adds FLAG_SECURE to the window.
        assertNull(Reply.send(activity, SECURITY, "setSecure", "enabled", true).await().value);
        assertTrue(secure());
        // The string "yes" is not Boolean true, so the flag is cleared.
        Reply.send(activity, SECURITY, "setSecure", "enabled", "yes").await();
        assertFalse(secure());
    }

    @Test
    public void appLockSetsFlagOnCreate() {
        // commit() writes synchronously, so the app lock flag is in place before the next activity
        // reads the stored JSON.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.mhat_v1", "{\"appLockEnabled\":true}").commit();
        // No setSecure call is made; the flag must come from creation alone.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(secure());
    }

    @Test
    public void authenticateQueuesUntilThePromptSettles() throws Exception {
        Reply first = Reply.send(activity, SECURITY, "authenticate", "title", "Unlock");
        Reply second = Reply.send(activity, SECURITY, "authenticate");
        // Neither call is answered while the prompt is still open.
        assertEquals(0, first.count + second.count);
        // One successful session answers every queued call with TRUE.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(Boolean.TRUE, first.await().value);
        assertEquals(Boolean.TRUE, second.await().value);

        Reply third = Reply.send(activity, SECURITY, "authenticate");
        // A single failed attempt does not end the session; the error that follows does, answering
        // FALSE.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Cancelled");
        assertEquals(Boolean.FALSE, third.await().value);

        noBiometrics();
        // Without biometrics the call still gets an answer, FALSE.
        assertEquals(Boolean.FALSE, Reply.send(activity, SECURITY, "authenticate").await().value);
    }

    @Test
    public void renderSellerReceiptWritesPngAndPrunesOldOnes() throws Exception {
        File[] old = new File[3];
        // Modification times of 1, 2 and 3 million ms order the old receipts oldest first.
        for (int i = 0; i < 3; i++) {
            old[i] = image("mhat-receipt-" + i + ".png", 1, 1, Color.RED);
            old[i].setLastModified(1_000_000L * (i + 1));
        }
        // Arguments go as key/value pairs; phone is left out here so its row can be compared
        // below.
        String path = (String) media("renderSellerReceipt", "shop", "Shop", "buyerLabel", "Buyer", "buyer", "Ko Ko",
                "phoneLabel", "Phone", "total", "1,000").await().value;
        Bitmap receipt = BitmapFactory.decodeFile(path);
        assertEquals(1080, receipt.getWidth());
        // A left-edge pixel at mid height must match one 24 px above the bottom at the centre, so
        // both are border colour.
        assertEquals("the bottom border runs below the footer panel",
                receipt.getPixel(24, receipt.getHeight() / 2), receipt.getPixel(540, receipt.getHeight() - 24));
        assertEquals(activity.getCacheDir(), new File(path).getParentFile());
        // Of the three older receipts only the oldest is removed.
        assertFalse("the oldest receipt is pruned", old[0].exists());
        assertTrue(old[1].exists() && old[2].exists());

        String withPhone = (String) media("renderSellerReceipt", "shop", "Shop", "buyerLabel", "Buyer", "buyer", "Ko Ko",
                "phoneLabel", "Phone", "phone", "09 1", "total", "1,000").await().value;
        // Adding a phone value makes the image taller, so a row takes space only when it has a
        // value.
        assertTrue("a row with a value adds height",
                BitmapFactory.decodeFile(withPhone).getHeight() > receipt.getHeight());
    }

    @Test
    public void shareSellerReceiptAndReceiptFileOpenChooser() throws Exception {
        assertEquals(Boolean.TRUE, media("shareSellerReceipt", "shop", "Shop").await().value);
        // The started activity is a chooser; the real send intent is in its EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Stripping the generated file name leaves the provider's cache/ root, so the receipt is
        // shared from the cache dir.
        assertEquals("content://top.dorridor.mhat.fileprovider/cache/", uri.toString().replaceAll("mhat-receipt-.*", ""));
        // The receiving app needs the read grant to open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File png = image("given.png", 2, 2, Color.BLUE);
        assertEquals(Boolean.TRUE, media("shareReceiptFile", "path", png.getPath()).await().value);
        send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(uriOf(png), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // A path outside the shareable dirs is refused with code "receipt".
        assertEquals("receipt", media("shareReceiptFile", "path", "/elsewhere/x.png").await().code);
    }

    @Test
    public void pickPhotoEndsAsScaledJpeg() throws Exception {
        Reply reply = media("pickPhoto");
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.peekNextStartedActivityForResult().intent.getAction());
        // A second pick while the first is open answers null at once; the first stays pending.
        assertNull("a second request while one is open", media("pickPhoto").await().value);
        // RESULT_OK with a 2000x1000 image; the saved JPEG's width of 512 shows the longer side is
        // capped at 512.
        answer(-1, picked(uriOf(image("photo.png", 2000, 1000, Color.GREEN))));
        String path = (String) reply.await().value;
        assertEquals(new File(activity.getFilesDir(), "profile_photo.jpg").getPath(), path);
        assertEquals(512, BitmapFactory.decodeFile(path).getWidth());

        reply = media("pickPhoto");
        // RESULT_CANCELED answers null rather than an error.
        answer(0, null);
        assertNull(reply.await().value);

        File broken = new File(activity.getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        reply = media("pickPhoto");
        answer(-1, picked(uriOf(broken)));
        // Three bytes cannot be decoded, so the worker answers with code "picker".
        assertEquals("picker", reply.await().code);
    }

    @Test
    public void pickWarrantyPhotoFromGalleryAndCamera() throws Exception {
        Reply reply = media("pickWarrantyPhoto");
        // Gallery picks use request code 45 and camera capture 44.
        assertEquals(45, shadow.peekNextStartedActivityForResult().requestCode);
        answer(-1, picked(uriOf(image("w.png", 100, 80, Color.GREEN))));
        String path = (String) reply.await().value;
        assertEquals(new File(activity.getFilesDir(), "warranty"), new File(path).getParentFile());
        // A 100 px wide image stays 100 px; images under the limit are not enlarged.
        assertEquals(100, BitmapFactory.decodeFile(path).getWidth());

        reply = media("pickWarrantyPhoto", "camera", true);
        ShadowActivity.IntentForResult capture = shadow.peekNextStartedActivityForResult();
        assertEquals(44, capture.requestCode);
        // "output" is MediaStore.EXTRA_OUTPUT; the test plays the camera by writing a 3200x2400
        // image there before answering.
        Uri output = capture.intent.getParcelableExtra("output", Uri.class);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output, "w")) {
            out.write(Files.readAllBytes(image("shot.png", 3200, 2400, Color.BLUE).toPath()));
        }
        answer(-1, null);
        path = (String) reply.await().value;
        // The camera photo is scaled down to 1600 px wide.
        assertEquals(1600, BitmapFactory.decodeFile(path).getWidth());

        reply = media("pickWarrantyPhoto", "camera", true);
        File photo = activity.warrantyCameraFile;
        // The warranty dir exists before the camera answers, so the capture has somewhere to
        // write.
        assertTrue(photo.getParentFile().exists());
        answer(0, null);
        assertNull(reply.await().value);
        // Cancelling deletes the prepared file and answers null.
        assertFalse(photo.exists());
    }

    @Test
    public void cropShopLogoTakesClampedSquare() throws Exception {
        // A 400x200 bitmap, red on the left half and blue on the right.
        Bitmap halves = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                halves.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(activity.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // offsetX -2 is clamped to the left edge, so even x 500 of the 512 px square is red.
        Bitmap left = BitmapFactory.decodeFile((String) media("cropShopLogo", "path", file.getPath(), "offsetX", -2).await().value);
        assertEquals(512, left.getWidth());
        assertEquals(512, left.getHeight());
        assertEquals(Color.RED, left.getPixel(500, 256));
        // zoom 5 shrinks the crop square, and with offsetX 1 it lies wholly in the blue half, so x
        // 10 is blue.
        Bitmap right = BitmapFactory.decodeFile((String) media("cropShopLogo", "path", file.getPath(), "offsetX", 1, "zoom", 5).await().value);
        assertEquals(Color.BLUE, right.getPixel(10, 256));
        // A missing file is reported with code "picker".
        assertEquals("picker", media("cropShopLogo", "path", "/missing.png").await().code);
    }

    @Test
    public void compressImageScalesToMaxDim() throws Exception {
        File file = image("big.png", 3000, 1000, Color.BLUE);
        // The default limit gives 1600 px for a 3000 px wide image, and a maxDim of 100 still
        // yields 256 px.
        assertEquals(1600, BitmapFactory.decodeFile((String) media("compressImage", "path", file.getPath()).await().value).getWidth());
        assertEquals(256, BitmapFactory.decodeFile((String) media("compressImage", "path", file.getPath(), "maxDim", 100).await().value).getWidth());
    }

    @Test
    public void shareExcelExportWritesWorkbook() throws Exception {
        // A header row and a data row; 12.5 should become a numeric cell at B2.
        List<Object> records = Arrays.asList(Arrays.asList("Date", "Amount"), Arrays.asList("2024-01-01", 12.5));
        List<Object> orders = Arrays.<Object>asList(Arrays.asList("Buyer <A & B>"));
        assertEquals(Boolean.TRUE, media("shareExcelExport", "records", records, "orders", orders).await().value);
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shared URI's last segment names the workbook file in the cache dir.
        String name = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getLastPathSegment();
        try (ZipFile zip = new ZipFile(new File(activity.getCacheDir(), name))) {
            for (String part : new String[]{"[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels",
                    "xl/worksheets/sheet1.xml", "xl/worksheets/sheet2.xml", "xl/worksheets/sheet3.xml"}) {
                ZipEntry entry = zip.getEntry(part);
                try (InputStream in = zip.getInputStream(entry)) {
                    // Parsing each part with a DOM parser proves it is well-formed XML after
                    // escaping.
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
            }
            String sheet1 = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sheet1.contains("<c r=\"B2\"><v>12.5</v></c>"));
            String sheet2 = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet2.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sheet2.contains("Buyer &lt;A &amp; B&gt;"));
            String workbook = new String(zip.getInputStream(zip.getEntry("xl/workbook.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(workbook.contains("name=\"Purchases\""));
        }
        // A records value that is not a list fails with code "excel".
        assertEquals("excel", media("shareExcelExport", "records", "not a list").await().code);
    }

    @Test
    public void unknownCallsAreNotImplemented() throws Exception {
        assertTrue(media("fly").await().notImplemented);
        assertTrue(Reply.send(activity, SECURITY, "fly").await().notImplemented);
        // A known method on an unknown channel is also not implemented.
        assertTrue(Reply.send(activity, "top.dorridor.mhat/other", "available").await().notImplemented);
    }

    @Test
    public void recordingAsksForMicrophoneAndTranscribes() throws Exception {
        Reply denied = media("startRecording");
        // The first start asks only for RECORD_AUDIO; denying it answers code "permission".
        assertArrayEquals(new String[]{"android.permission.RECORD_AUDIO"}, shadow.getLastRequestedPermission().requestedPermissions);
        answerPermission(false);
        assertEquals("permission", denied.await().code);

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read returns a full buffer of the constant 16384, and the 20 ms sleep
                // spreads chunks over time.
                Arrays.fill(data, offset, offset + size, (short) 16384);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Reply started = media("startRecording");
        answerPermission(true);
        // Once granted, the start succeeds with no error code, recording is on and one tone is
        // played.
        assertNull(started.await().code);
        assertTrue(activity.recording);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Waits until at least one chunk is buffered so stopRecording has audio to convert.
        while (activity.audioChunks.isEmpty()) {
            Thread.sleep(5);
        }
        long[] tokens = (long[]) media("stopRecording").await().value;
        assertFalse(activity.recording);
        // Constant input gives at least 1600 tokens, each equal to 500.
        assertTrue(tokens.length >= 1600);
        for (long token : tokens) {
            assertEquals(500L, token);
        }

        // Permission is already granted, so this start needs no answerPermission.
        media("startRecording").await();
        while (activity.audioChunks.isEmpty()) {
            Thread.sleep(5);
        }
        // Pausing stops recording and drops the buffered chunks.
        activity.onPause();
        assertFalse(activity.recording);
        assertTrue("leaving the screen drops the audio", activity.audioChunks.isEmpty());
    }

    @Test
    public void requestPermissionAnswersGrant() throws Exception {
        Reply reply = media("requestPermission", "permission", "android.permission.POST_NOTIFICATIONS");
        // Permission requests from this call use request code 43.
        assertEquals(43, shadow.getLastRequestedPermission().requestCode);
        answerPermission(true);
        assertEquals(Boolean.TRUE, reply.await().value);
        // Once granted, a repeat call answers TRUE without another answerPermission.
        assertEquals(Boolean.TRUE, media("requestPermission", "permission", "android.permission.POST_NOTIFICATIONS").await().value);
    }

    @Test
    public void saveBackupCopiesToChosenDocument() throws Exception {
        File backup = new File(activity.getFilesDir(), "mhat-backup.json");
        Files.write(backup.toPath(), "{\"records\":[]}".getBytes(StandardCharsets.UTF_8));
        Reply reply = media("saveBackup", "path", backup.getPath());
        Intent create = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested title equals the source file's name here.
        assertEquals("mhat-backup.json", create.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(activity.getCacheDir(), "chosen.json");
        // The chosen document starts longer than the backup; after saving it holds exactly the
        // backup, so old bytes are not left behind.
        Files.write(chosen.toPath(), "an older and longer document".getBytes(StandardCharsets.UTF_8));
        answer(-1, picked(uriOf(chosen)));
        assertEquals(Boolean.TRUE, reply.await().value);
        assertEquals("{\"records\":[]}", new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));

        reply = media("saveBackup", "path", backup.getPath());
        answer(0, null);
        // Cancelling the create-document request answers FALSE.
        assertEquals(Boolean.FALSE, reply.await().value);
    }

    @Test
    public void pickBackupCopiesPickedDocument() throws Exception {
        File source = new File(activity.getCacheDir(), "picked.json");
        Files.write(source.toPath(), "{\"lang\":\"en\"}".getBytes(StandardCharsets.UTF_8));
        Reply reply = media("pickBackup");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadow.peekNextStartedActivityForResult().intent.getAction());
        // A second pick while one is open answers null at once.
        assertNull("a second pick while one is open", media("pickBackup").await().value);
        answer(-1, picked(uriOf(source)));
        String path = (String) reply.await().value;
        // The backup is copied to a new file instead of being read in place.
        assertNotEquals(source.getPath(), path);
        assertEquals("{\"lang\":\"en\"}", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        reply = media("pickBackup");
        answer(0, null);
        assertNull(reply.await().value);

        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(source, "rw")) {
            // 31457281 is one byte over the 30 MiB (31457280) limit, so the copy fails with code
            // "backup" and message "File too large".
            big.setLength(31457281L);
        }
        reply = media("pickBackup");
        answer(-1, picked(uriOf(source)));
        assertEquals("backup", reply.await().code);
        assertEquals("File too large", reply.message);
    }
}
