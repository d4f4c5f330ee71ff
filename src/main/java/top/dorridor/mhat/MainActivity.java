/*
 * Android activity that answers named method calls for security, media and receipts, and also owns
 * microphone recording and an on-device ONNX speech model. The static handlers switch on
 * call.method and do one of three things: answer at once, start a named worker thread that
 * receives the MethodResult, or park the MethodResult in a field and launch a system activity. In
 * the last case, onActivityResult or onRequestPermissionsResult later takes that field, clears it
 * and answers it once. Receipt calls render a 1080 px wide PNG on a Canvas, measuring every
 * section from StaticLayout heights before anything is drawn. Recording state is shared with a
 * background task and is torn down through stopRecording; the ONNX session is built lazily under
 * sessionLock, and biometric requests queue in authCallbacks until one prompt settles them all.
 */
package top.dorridor.mhat;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.text.Charsets;

import org.json.JSONObject;

import unnamed.ArrayUtils;
import unnamed.AuthResults;
import unnamed.AuthState;
import unnamed.BackgroundTask;
import unnamed.BackupSaveTask;
import unnamed.BaseActivity;
import unnamed.BeepRunnable;
import unnamed.BiometricAuthCallback;
import unnamed.BiometricCancelListener;
import unnamed.BiometricCompat;
import unnamed.ChannelHandler;
import unnamed.Closeables;
import unnamed.CollectionUtils;
import unnamed.CropLogoTask;
import unnamed.EmptyList;
import unnamed.ExcelExportTask;
import unnamed.FileComparator;
import unnamed.IndexIterator;
import unnamed.IndexProgression;
import unnamed.IndexRange;
import unnamed.IterableUtils;
import unnamed.LanguageUtils;
import unnamed.ListUtils;
import unnamed.MathUtils;
import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.NameFilter;
import unnamed.PickResultTask;
import unnamed.ReceiptFileFilter;
import unnamed.ReceiptRow;
import unnamed.StringUtils;
import unnamed.Tasks;
import unnamed.TextBuilder;
import unnamed.UiRunnable;
import unnamed.WarrantyCameraTask;
import unnamed.WorkerThread;

/**
 * Recording, model runs and picked-file work happen on threads started through Tasks.startThread,
 * while callbacks arrive on the UI thread; the volatile flags and the two lock objects below exist
 * for that split.
 */
public final class MainActivity extends BaseActivity {
    public static final int STABILITY = 0;
    /**
     * Current AudioRecord, or null. stopRecording clears it under audioLock, and only when it
     * still holds the instance being stopped.
     */
    public AudioRecord recorder;
    /**
     * Release flag handed to the recording task in startRecording. stopRecording releases the
     * recorder only when it wins compareAndSet(false, true) on this flag.
     */
    public AtomicBoolean recorderReleased;
    public WorkerThread recordingThread;
    /**
     * recording tells onPause whether there is anything to stop. sessionId is bumped on every
     * start and every stop, so the number handed to a recording task goes stale once its session
     * ends or is replaced.
     */
    public volatile boolean recording;
    public volatile int sessionId;
    public volatile boolean busy;
    /**
     * Created together on the first runAsrModel call and reused afterwards; both are read and
     * written only inside synchronized(sessionLock).
     */
    public OrtEnvironment ortEnvironment;
    public OrtSession ortSession;
    /**
     * Pending answers for requests that finish in a later system callback. Each field is non-null
     * only while its request is outstanding and is cleared before it is answered, so every caller
     * gets exactly one reply.
     */
    public MethodResult micPermissionCallback;
    public MethodResult profilePhotoCallback;
    public MethodResult warrantyPhotoCallback;
    /**
     * Output file handed to the camera for request 44; onActivityResult deletes it if the capture
     * comes back cancelled or empty.
     */
    public File warrantyCameraFile;
    public MethodResult permissionCallback;
    public MethodResult backupSaveCallback;
    /**
     * Source file paired with backupSaveCallback; onActivityResult takes and clears both together
     * for request 46.
     */
    public File backupSaveFile;
    public MethodResult backupPickCallback;
    /**
     * True while a biometric prompt is showing; it is read and written only inside
     * synchronized(authCallbacks).
     */
    public boolean authPending;
    /**
     * audioLock guards the audioChunks field, which is swapped for a fresh list rather than
     * cleared in place.
     */
    public final Object audioLock = new Object();
    public ArrayList audioChunks = new ArrayList<>();
    public final Object sessionLock = new Object();
    /**
     * Queue of MethodResults waiting on the current biometric prompt; it doubles as the lock for
     * authPending.
     */
    public final ArrayList authCallbacks = new ArrayList<>();

    /**
     * Wraps text at width pixels and adds 6 px between lines. The receipt code sizes every section
     * from the returned layout's getHeight, so changes to text or spacing move everything below
     * it.
     */
    public static final StaticLayout createStaticLayout(String text, TextPaint paint, int width, Layout.Alignment alignment) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(alignment)
                .setLineSpacing(6.0F, 1.0F).build();
    }

    /**
     * Builds one SpreadsheetML worksheet from a list of rows, each row a List of cells, with
     * 1-based row numbers and A1-style references. Numbers are written as plain values. Every
     * other cell, including null (which becomes empty text), is written as an inline string, so
     * the sheet needs no shared-strings part.
     */
    public static final String buildSheetXml(List rows) {
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        Iterator rowIterator = rows.iterator();
        int rowIndex = 0;
        while (rowIterator.hasNext()) {
            Object row = rowIterator.next();
            // rowIndex only goes negative if the counter wraps past Integer.MAX_VALUE; the guard
            // below rejects that case through ListUtils before any XML is written for the row.
            int rowNumber = rowIndex + 1;
            if (rowIndex < 0) {
                ListUtils.throwIndexOverflow();
                throw null;
            }
            // Each row must be a List; any other type makes this cast throw ClassCastException and
            // aborts the whole sheet.
            Iterable cells = (List) row;
            builder.append("<row r=\"" + rowNumber + "\">");
            // The column counter restarts for every row, so rows of different lengths all begin at
            // column A.
            int columnIndex = 0;
            for (Object cell : cells) {
                int columnNumber = columnIndex + 1;
                if (columnIndex < 0) {
                    ListUtils.throwIndexOverflow();
                    throw null;
                }
                String text = "";
                // Spreadsheet column letters: 1 -> A, 26 -> Z, 27 -> AA
                String column = "";
                // Bijective base 26: n is decremented before each digit, so there is no zero
                // digit. For 28, n becomes 27 and gives 'B', then 27/26 = 1 decrements to 0 and
                // gives 'A', so the result is "AB". For 26, n becomes 25 and gives 'Z', and 25/26
                // ends the loop.
                for (int n = columnNumber; n > 0; n /= 26) {
                    n--;
                    column = (char) ('A' + n % 26) + column;
                }
                String reference = TextBuilder.join(rowNumber, column);
                // Number cells keep their toString form, such as 3 or 12.5, and carry no type
                // attribute, which SpreadsheetML reads as numeric.
                if (cell instanceof Number) {
                    builder.append("<c r=\"" + reference + "\"><v>" + cell + "</v></c>");
                } else {
                    if (cell != null) {
                        String value = cell.toString();
                        if (value != null) {
                            text = value;
                        }
                    }
                    // Drop characters that are not allowed in XML, keeping valid surrogate pairs
                    StringBuilder cleaned = new StringBuilder(text.length());
                    // Tab, newline and CR are kept. Other control characters, unpaired surrogates
                    // and U+FFFE and U+FFFF are dropped. A valid high/low pair is copied together,
                    // and i is advanced past the low half.
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if (c != '\t' && c != '\n' && c != '\r') {
                            if (Character.isHighSurrogate(c)) {
                                int next = i + 1;
                                if (next < text.length() && Character.isLowSurrogate(text.charAt(next))) {
                                    cleaned.append(c);
                                    cleaned.append(text.charAt(next));
                                    i = next;
                                    continue;
                                }
                            }
                            if (!Character.isSurrogate(c) && c >= ' ' && c != '\ufffe'
                                    && c != '\uffff') {
                                cleaned.append(c);
                            }
                        } else {
                            cleaned.append(c);
                        }
                    }
                    // The ampersand is escaped first so the entities added by the later
                    // replacements are not escaped a second time. xml:space="preserve" keeps
                    // leading, trailing and repeated spaces in the cell text.
                    builder.append("<c r=\"" + reference + "\" t=\"inlineStr\"><is><t xml:space=\"preserve\">"
                            + StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(cleaned.toString(), "&", "&amp;"), "<", "&lt;"), ">", "&gt;"),
                            "\"", "&quot;") + "</t></is></c>");
                }
                columnIndex = columnNumber;
            }
            builder.append("</row>");
            rowIndex = rowNumber;
        }
        return builder.append("</sheetData></worksheet>").toString();
    }

    /**
     * Anti-aliased. bold picks the default bold typeface, otherwise the plain default.
     */
    public static final TextPaint createTextPaint(float size, int color, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    /**
     * Copies input into file in 64 KiB reads and fails as soon as the running total exceeds limit;
     * a total exactly equal to limit is accepted. The input stream stays open and belongs to the
     * caller.
     */
    public static void copyStreamLimited(InputStream input, File file, long limit) throws Exception {
        byte[] buffer = new byte[65536];
        FileOutputStream output = new FileOutputStream(file);
        long total = 0L;
        try {
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                total += read;
                // The check runs before writing. With limit 100 and two 64-byte reads, the second
                // read brings the total to 128, so the partial file is closed and deleted without
                // those bytes being written.
                if (total > limit) {
                    output.close();
                    file.delete();
                    throw new Exception("File too large");
                }
                output.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            // On any failure, including the size error, the output is closed through
            // Closeables.closeFinally with the original exception, and that exception is rethrown.
            try {
                throw e;
            } finally {
                Closeables.closeFinally(output, e);
            }
        }
        output.close();
    }

    /** Deletes the matching files that remain after skipping the first {@code keep} in sorted order. */
    public static void deleteOldFiles(File dir, String prefix, int keep) {
        // listFiles returns null when dir is not a readable directory, and every other failure is
        // swallowed, so cleanup never interrupts the caller. Which files survive depends on the
        // order FileComparator(2) produces.
        try {
            File[] files = dir.listFiles(new NameFilter(prefix));
            if (files != null) {
                Iterator iterator = CollectionUtils.drop(keep, ArrayUtils.sortedWith(files, new FileComparator(2))).iterator();
                while (iterator.hasNext()) {
                    ((File) iterator.next()).delete();
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * Answers every queued authenticate request with one outcome. The negative-button listener and
     * the auth callback are built with the same AuthState, and done stops a second delivery for
     * that prompt.
     */
    public static final void deliverAuthResults(AuthState state, MainActivity activity, boolean success) {
        if (state.done) {
            return;
        }
        state.done = true;
        AuthResults results = new AuthResults();
        // The snapshot and clear happen under the same lock authenticate uses to enqueue. A
        // request added after this point therefore starts a fresh prompt instead of being lost,
        // and clearing authPending is what allows that.
        synchronized (activity.authCallbacks) {
            results.pending = CollectionUtils.toList(activity.authCallbacks);
            activity.authCallbacks.clear();
            activity.authPending = false;
        }
        // The snapshot and the outcome go to UiRunnable on the UI thread, after the lock has been
        // released.
        activity.runOnUiThread(new UiRunnable(results, success, 2));
    }

    /**
     * Start cue for recording. The tone is started here, and the ToneGenerator is passed to
     * BeepRunnable on a "mhat-beep" thread. Any failure is ignored, so a missing tone never stops
     * recording from starting.
     */
    public static void playBeep() {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            Tasks.startThread("mhat-beep", new BeepRunnable(2, tone));
        } catch (Throwable e) {}
    }

    /**
     * Decodes source, applies its EXIF rotation, shrinks the longer side to maxDim and writes an
     * 80-quality JPEG to destination. It returns true only when the written file exists and is
     * non-empty; every failure, including an unreadable image, yields false instead of throwing.
     */
    public static boolean decodeScaleAndSave(MainActivity activity, File source, File destination, int maxDim) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
            // A bounds-only decode that cannot read the file leaves width or height at zero or
            // below, which ends the method early with false.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return false;
            }
            // Largest power-of-two sample size that keeps both sides at least maxDim
            int sampleSize = 1;
            // Example with 4000x3000 and maxDim 700: step 2 gives 2000x1500 and step 4 gives
            // 1000x750. Step 8 would give 500x375, below 700, so the sample size stays 4 and exact
            // scaling below finishes the job.
            while (true) {
                int next = sampleSize * 2;
                if (bounds.outWidth / next < maxDim || bounds.outHeight / next < maxDim) {
                    break;
                }
                sampleSize = next;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), decode);
            if (bitmap == null) {
                return false;
            }
            try {
                // EXIF rotations of 180, 90 and 270 degrees are applied, and every other
                // orientation counts as 0. Errors while reading EXIF or rotating are ignored, and
                // the unrotated bitmap is kept.
                int orientation = new ExifInterface(source.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                float degrees;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180.0F;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90.0F;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270.0F;
                } else {
                    degrees = 0.0F;
                }
                if (degrees != 0.0F) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                }
            } catch (Throwable e) {}
            // Measured after rotation, so the limit applies to the longer side as displayed.
            // Example: 1000x750 with maxDim 700 scales by 0.7 to 700x525, and each side is kept at
            // least 1 px.
            int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (largest > maxDim) {
                float scale = (float) maxDim / largest;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            }
            // Flatten onto white so transparent areas do not turn black in the JPEG
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            // Parent directories are created so the destination may point into a folder that does
            // not exist yet.
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            FileOutputStream stream = new FileOutputStream(destination);
            try {
                output.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            } catch (Throwable e) {
                Closeables.closeFinally(stream, e);
                throw e;
            }
            stream.close();
            // The boolean returned by compress is not consulted; the outcome is decided by the
            // written file's existence and length.
            return destination.exists() && destination.length() > 0L;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Dispatches security calls: biometric availability, toggling through the same UiRunnable that
     * onCreate posts, biometric prompts and a monotonic clock. Method names that match no case
     * fall out of the switch to notImplemented.
     */
    public static final void handleSecurityCall(MainActivity activity, MethodCall call, MethodResult result) {
        switch (call.method) {
            case "available":
                result.success(activity.canAuthenticateBiometrics());
                return;
            case "setSecure":
                {
                    // Anything other than Boolean TRUE, including a missing argument, counts as
                    // false. The change is posted to the UI thread, and the call is answered at
                    // once without waiting for it.
                    boolean enabled = LanguageUtils.isEqual(call.argument("enabled"), Boolean.TRUE);
                    activity.runOnUiThread(new UiRunnable(enabled, activity));
                    result.success(null);
                    return;
                }
            case "authenticate":
                {
                    // Missing title, subtitle and cancel texts fall back to "Mhat", an empty
                    // subtitle and "PIN".
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "Mhat";
                    }
                    String subtitle = (String) call.argument("subtitle");
                    if (subtitle == null) {
                        subtitle = "";
                    }
                    String cancel = (String) call.argument("cancel");
                    if (cancel == null) {
                        cancel = "PIN";
                    }
                    int sdk = Build.VERSION.SDK_INT;
                    // Below API 28, or when canAuthenticateBiometrics is false, the call answers
                    // FALSE at once instead of prompting.
                    if (sdk >= 28 && activity.canAuthenticateBiometrics()) {
                        // Concurrent requests share one prompt and all get its result
                        synchronized (activity.authCallbacks) {
                            activity.authCallbacks.add(result);
                            // Every request is queued first. Only the one that finds authPending
                            // false goes on to build a prompt; the others return unanswered until
                            // deliverAuthResults settles the whole queue.
                            if (activity.authPending) {
                                return;
                            }
                            activity.authPending = true;
                        }
                        // One AuthState per prompt, shared by the negative-button listener and the
                        // authentication callback.
                        AuthState state = new AuthState();
                        try {
                            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title)
                                    .setSubtitle(subtitle)
                                    .setNegativeButton(cancel, activity.getMainExecutor(), new BiometricCancelListener(state, activity));
                            // On API 30 and later, BiometricCompat adjusts the builder before
                            // build is called.
                            if (sdk >= 30) {
                                BiometricCompat.configureBuilder(builder);
                            }
                            BiometricPrompt prompt = builder.build();
                            // The CancellationSignal is not kept, so this code never cancels the
                            // prompt itself; callbacks run on the main executor.
                            prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(),
                                    new BiometricAuthCallback(state, activity));
                            return;
                        } catch (Exception e) {
                            // If building or showing the prompt throws, every queued request gets
                            // false and authPending is reset through deliverAuthResults.
                            deliverAuthResults(state, activity, false);
                            return;
                        }
                    }
                    result.success(Boolean.FALSE);
                    return;
                }
            case "elapsedRealtime":
                // Milliseconds since boot, including deep sleep, and unaffected by wall-clock
                // changes.
                result.success(SystemClock.elapsedRealtime());
                return;
            default:
                break;
        }
        result.notImplemented();
    }

    /**
     * Dispatches media calls. Picker calls park their MethodResult in a field for
     * onActivityResult, and long work goes to named worker threads that receive the result. Only
     * renderSellerReceipt and shareSellerReceipt break out of the switch into the drawing code
     * after it; every other case returns inside the switch.
     */
    public static final void handleMediaCall(MainActivity activity, MethodCall call, MethodResult result) {
        String method = call.method;
        switch (method) {
            case "shareReceiptFile":
                {
                    try {
                        String path = (String) call.argument("path");
                        // A missing path becomes an empty File. Whatever getUriForFile or
                        // startActivity throws is answered as a "receipt" error.
                        File file = new File(path == null ? "" : path);
                        // The authority is the package name plus ".fileprovider", the same string
                        // used for every file shared or handed to the camera here.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("image/png");
                        intent.putExtra("android.intent.extra.STREAM", uri);
                        // Grants the receiving app read access to the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, "Receipt"));
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.error("receipt", e.getMessage(), null);
                    }
                    return;
                }
            case "renderSellerReceipt":
            case "shareSellerReceipt":
                // Both names share one rendering path; method is checked again at the end to
                // choose between answering with the file path and sharing the file.
                break;
            case "pickWarrantyPhoto":
                {
                    // While a warranty pick is outstanding, a second request is answered null at
                    // once instead of replacing the first callback.
                    if (activity.warrantyPhotoCallback != null) {
                        result.success(null);
                    } else if (LanguageUtils.isEqual(call.argument("camera"), Boolean.TRUE)) {
                        try {
                            File dir = new File(activity.getFilesDir(), "warranty");
                            dir.mkdirs();
                            // The file and callback are stored before launching so
                            // onActivityResult for request 44 can find them; both are cleared
                            // again if the launch throws.
                            File photo = activity.warrantyCameraFile = new File(dir,
                                    "warranty_" + System.currentTimeMillis() + ".jpg");
                            activity.warrantyPhotoCallback = result;
                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent.putExtra("output", uri);
                            // Grants the camera app both read and write access to the output URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            activity.startActivityForResult(intent, 44);
                        } catch (Exception e) {
                            activity.warrantyPhotoCallback = null;
                            activity.warrantyCameraFile = null;
                            result.error("picker", e.getMessage(), null);
                        }
                    } else {
                        // The gallery path uses request 45 and has no file to track; only the
                        // callback is parked.
                        activity.warrantyPhotoCallback = result;
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.setType("image/*");
                        intent.addCategory("android.intent.category.OPENABLE");
                        try {
                            activity.startActivityForResult(intent, 45);
                        } catch (Exception e) {
                            activity.warrantyPhotoCallback = null;
                            result.error("picker", e.getMessage(), null);
                        }
                    }
                    return;
                }
            case "pickPhoto":
                {
                    // Same single-outstanding rule as the warranty picker; the profile photo comes
                    // back through request 42.
                    if (activity.profilePhotoCallback != null) {
                        result.success(null);
                    } else {
                        activity.profilePhotoCallback = result;
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.setType("image/*");
                        intent.addCategory("android.intent.category.OPENABLE");
                        try {
                            activity.startActivityForResult(intent, 42);
                        } catch (Exception e) {
                            activity.profilePhotoCallback = null;
                            result.error("picker", e.getMessage(), null);
                        }
                    }
                    return;
                }
            case "cropShopLogo":
                {
                    String path = (String) call.argument("path");
                    String logoPath = path == null ? "" : path;
                    Number zoomArg = (Number) call.argument("zoom");
                    // Zoom is clamped to 1..3 and both offsets to -1..1, so zoom 5 becomes 3 and
                    // offsetX -2 becomes -1. Missing values default to 1 and 0.
                    float zoom = MathUtils.coerceIn(zoomArg != null ? zoomArg.floatValue() : 1.0F, 1.0F, 3.0F);
                    Number offsetXArg = (Number) call.argument("offsetX");
                    float offsetX = MathUtils.coerceIn(offsetXArg != null ? offsetXArg.floatValue() : 0.0F, -1.0F, 1.0F);
                    Number offsetYArg = (Number) call.argument("offsetY");
                    float offsetY = MathUtils.coerceIn(offsetYArg != null ? offsetYArg.floatValue() : 0.0F, -1.0F, 1.0F);
                    Tasks.startThread("mhat-crop-logo", new CropLogoTask(logoPath, zoom, offsetX, offsetY, activity, result));
                    return;
                }
            case "compressImage":
                {
                    String path = (String) call.argument("path");
                    String imagePath = path == null ? "" : path;
                    Number maxDimArg = (Number) call.argument("maxDim");
                    // maxDim defaults to 1600 and is clamped to 256..4096, so 100 becomes 256. The
                    // work continues on the "mhat-compress-image" thread, which receives result.
                    int maxDim = MathUtils.clamp(maxDimArg != null ? maxDimArg.intValue() : 1600, 256, 4096);
                    Tasks.startThread("mhat-compress-image", new BackgroundTask(imagePath, activity, maxDim, result));
                    return;
                }
            case "shareExcelExport":
                {
                    try {
                        List records = (List) call.argument("records");
                        // Missing lists become EmptyList.INSTANCE so the export task never sees
                        // null. A non-List value makes the cast throw, which is answered as an
                        // "excel" error.
                        List recordRows = records == null ? EmptyList.INSTANCE : records;
                        List orders = (List) call.argument("orders");
                        List orderRows = orders == null ? EmptyList.INSTANCE : orders;
                        List purchases = (List) call.argument("purchases");
                        List purchaseRows = purchases == null ? EmptyList.INSTANCE : purchases;
                        File cacheDir = activity.getCacheDir();
                        Tasks.startThread("mhat-excel-export", new ExcelExportTask(activity, cacheDir, recordRows, orderRows, purchaseRows, result));
                    } catch (Exception e) {
                        result.error("excel", e.getMessage(), null);
                    }
                    return;
                }
            case "startRecording":
                // Without the microphone grant the callback waits for request 41; while one waits,
                // a second request is answered null at once.
                if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    activity.startRecording(result);
                } else if (activity.micPermissionCallback != null) {
                    result.success(null);
                } else {
                    activity.micPermissionCallback = result;
                    activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 41);
                }
                return;
            case "stopRecording":
                {
                    // The recorded chunks are taken by swapping in a fresh list, then joined to
                    // samples in -1..1 and transcribed on the "mhat-asr-run" thread.
                    activity.stopRecording();
                    ArrayList chunks;
                    synchronized (activity.audioLock) {
                        chunks = activity.audioChunks;
                        activity.audioChunks = new ArrayList<>();
                    }
                    Tasks.startThread("mhat-asr-run", new BackgroundTask(activity, chunks, result));
                    return;
                }
            case "requestPermission":
                {
                    // Answers true at once when granted; otherwise request 43 answers the grant.
                    String permission = (String) call.argument("permission");
                    if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        result.success(Boolean.TRUE);
                    } else if (activity.permissionCallback != null) {
                        result.success(null);
                    } else {
                        activity.permissionCallback = result;
                        activity.requestPermissions(new String[]{permission}, 43);
                    }
                    return;
                }
            case "saveBackup":
                {
                    // While a save waits, a second one is answered null at once; otherwise the file
                    // and callback are parked together for request 46.
                    if (activity.backupSaveCallback != null) {
                        result.success(null);
                        return;
                    }
                    String path = (String) call.argument("path");
                    File file = activity.backupSaveFile = new File(path == null ? "" : path);
                    activity.backupSaveCallback = result;
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("application/octet-stream");
                    intent.putExtra("android.intent.extra.TITLE", file.getName());
                    activity.startActivityForResult(intent, 46);
                    return;
                }
            case "pickBackup":
                {
                    // The callback waits for the document chosen through request 47, with the same
                    // single-outstanding rule as saveBackup.
                    if (activity.backupPickCallback != null) {
                        result.success(null);
                        return;
                    }
                    activity.backupPickCallback = result;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    activity.startActivityForResult(intent, 47);
                    return;
                }
            default:
                result.notImplemented();
                return;
        }
        try {
            // An unknown or missing design gets the default primary colour; only blueSilver
            // switches the accent and highlight to the silver pair.
            String design = argString(call, "design");
            int primaryColor;
            switch (design) {
                case "navyGold":
                    primaryColor = Color.rgb(18, 40, 75);
                    break;
                case "maroonGold":
                    primaryColor = Color.rgb(74, 18, 32);
                    break;
                case "blueSilver":
                    primaryColor = Color.rgb(20, 80, 122);
                    break;
                default:
                    primaryColor = Color.rgb(11, 61, 46);
                    break;
            }
            int accentColor;
            if (LanguageUtils.isEqual(design, "blueSilver")) {
                accentColor = Color.rgb(192, 205, 215);
            } else {
                accentColor = Color.rgb(201, 162, 39);
            }
            int highlightColor;
            if (LanguageUtils.isEqual(design, "blueSilver")) {
                highlightColor = Color.rgb(225, 235, 242);
            } else {
                highlightColor = Color.rgb(232, 201, 116);
            }
            int backgroundColor = Color.rgb(250, 246, 235);
            int panelColor = Color.rgb(255, 252, 244);
            int textColor = Color.rgb(30, 35, 30);
            int labelColor = Color.rgb(95, 90, 75);
            String shop = argString(call, "shop");
            Layout.Alignment center = Layout.Alignment.ALIGN_CENTER;
            // 952 px is the 1080 px canvas minus 64 px on each side, matching the translate(64,
            // ...) used when the header text is drawn.
            Layout shopLayout = createStaticLayout(shop, createTextPaint(64.0F, highlightColor, true), 952, center);
            Layout addressLayout;
            // An empty address or phone leaves its layout null, so it adds no header height and is
            // not drawn.
            if (argString(call, "shopAddress").length() == 0) {
                addressLayout = null;
            } else {
                addressLayout = createStaticLayout(argString(call, "shopAddress"), createTextPaint(34.0F, Color.rgb(235, 230, 210), false), 952, center);
            }
            Layout phoneLayout;
            if (argString(call, "shopPhone").length() == 0) {
                phoneLayout = null;
            } else {
                phoneLayout = createStaticLayout(argString(call, "shopPhone"), createTextPaint(40.0F, highlightColor, true), 952, center);
            }
            Bitmap logo = loadLogoBitmap(argString(call, "logoPath"));
            // Header height is 300 px for the logo frame when a logo loads, 70 px of spacing, the
            // wrapped text heights and 90 px below. The 300 equals the difference between textTop
            // 360 with a logo and 60 without; this value sets both the coloured band and the
            // scallop line.
            float headerHeight = (logo != null ? 300.0F : 0.0F) + 70.0F + shopLayout.getHeight()
                    + (addressLayout != null ? addressLayout.getHeight() : 0)
                    + (phoneLayout != null ? phoneLayout.getHeight() : 0) + 90.0F;

            List allDetails = ListUtils.listOf(new ReceiptRow[]{
                    new ReceiptRow(argString(call, "orderNoLabel"), argString(call, "orderNo")),
                    new ReceiptRow(argString(call, "statusLabel"), argString(call, "status")),
                    new ReceiptRow(argString(call, "dateLabel"), argString(call, "date")),
                    new ReceiptRow(argString(call, "buyerLabel"), argString(call, "buyer")),
                    new ReceiptRow(argString(call, "phoneLabel"), argString(call, "phone")),
                    new ReceiptRow(argString(call, "addressLabel"), argString(call, "address"))});
            // Rows with an empty value are dropped even when their label is set; a missing buyer
            // phone, for example, removes the whole phone row.
            ArrayList details = new ArrayList<>();
            for (Object row : allDetails) {
                if (((ReceiptRow) row).value.length() > 0) {
                    details.add(row);
                }
            }
            TextPaint labelPaint = createTextPaint(36.0F, labelColor, false);
            TextPaint valuePaint = createTextPaint(40.0F, textColor, true);
            ArrayList detailValueLayouts = new ArrayList<>(IterableUtils.sizeOrDefault(details));
            int detailCount = details.size();
            for (int index = 0; index < detailCount; index++) {
                // Values wrap at 571 px and align to the right (ALIGN_OPPOSITE), while labels wrap
                // at 304 px from the left. Drawn at x 408.8 and x 100, the values end at 979.8,
                // just inside the 980 px separator line.
                detailValueLayouts.add(createStaticLayout(((ReceiptRow) details.get(index)).value, valuePaint, 571, Layout.Alignment.ALIGN_OPPOSITE));
            }
            ArrayList detailLabelLayouts = new ArrayList<>(IterableUtils.sizeOrDefault(details));
            for (int index = 0; index < detailCount; index++) {
                detailLabelLayouts.add(createStaticLayout(((ReceiptRow) details.get(index)).label, labelPaint, 304, Layout.Alignment.ALIGN_NORMAL));
            }
            // Each row's height is the tallest of value, label and a 50 px floor, plus 26 px
            // spacing. Example: a 47 px value and a 42 px label give max(47, 42, 50) + 26 = 76.
            IndexProgression detailIndices = new IndexRange(0, details.size() - 1, 1);
            ArrayList detailHeights = new ArrayList<>(IterableUtils.sizeOrDefault(detailIndices));
            IndexIterator detailIterator = (IndexIterator) detailIndices.iterator();
            while (detailIterator.hasNext()) {
                int index = detailIterator.nextInt();
                detailHeights.add(Integer.valueOf(Math.max(((StaticLayout) detailValueLayouts.get(index)).getHeight(),
                        Math.max(((StaticLayout) detailLabelLayouts.get(index)).getHeight(), 50)) + 26));
            }
            int detailsTotal = 0;
            int detailHeightCount = detailHeights.size();
            for (int index = 0; index < detailHeightCount; index++) {
                detailsTotal = ((Number) detailHeights.get(index)).intValue() + detailsTotal;
            }
            String item = argString(call, "item");
            String qty = argString(call, "qty");
            // The 50 px covers the 34 px top padding used when the rows are drawn plus 16 px at
            // the bottom of the panel.
            float detailsHeight = detailsTotal + 50.0F;
            // Item and quantity share one line separated by a multiplication sign, wrapped at 888
            // px starting at x 100.
            Layout itemLayout = createStaticLayout(item + "  \u00d7  " + qty, createTextPaint(46.0F, primaryColor, true), 888, Layout.Alignment.ALIGN_NORMAL);

            List allAmounts = ListUtils.listOf(new ReceiptRow[]{
                    new ReceiptRow(argString(call, "priceLabel"), argString(call, "price")),
                    new ReceiptRow(argString(call, "deliveryFeeLabel"), argString(call, "deliveryFee")),
                    new ReceiptRow(argString(call, "paidAmountLabel"), argString(call, "paidAmount")),
                    new ReceiptRow(argString(call, "outstandingLabel"), argString(call, "outstanding")),
                    new ReceiptRow(argString(call, "refundLabel"), argString(call, "refundOwed"))});
            ArrayList amounts = new ArrayList<>();
            for (Object row : allAmounts) {
                if (((ReceiptRow) row).value.length() > 0) {
                    amounts.add(row);
                }
            }
            ArrayList amountLabelLayouts = new ArrayList<>(IterableUtils.sizeOrDefault(amounts));
            int amountCount = amounts.size();
            for (int index = 0; index < amountCount; index++) {
                amountLabelLayouts.add(createStaticLayout(((ReceiptRow) amounts.get(index)).label, labelPaint, 428, Layout.Alignment.ALIGN_NORMAL));
            }
            ArrayList amountValueLayouts = new ArrayList<>(IterableUtils.sizeOrDefault(amounts));
            for (int index = 0; index < amountCount; index++) {
                // Each value layout gets its own non-bold paint. Labels wrap at 428 px from x 100
                // and values at 476 px right-aligned from x 504, so both columns end at 980.
                amountValueLayouts.add(createStaticLayout(((ReceiptRow) amounts.get(index)).value, createTextPaint(40.0F, textColor, false), 476, Layout.Alignment.ALIGN_OPPOSITE));
            }
            IndexProgression amountIndices = new IndexRange(0, amounts.size() - 1, 1);
            ArrayList amountHeights = new ArrayList<>(IterableUtils.sizeOrDefault(amountIndices));
            IndexIterator amountIterator = (IndexIterator) amountIndices.iterator();
            while (amountIterator.hasNext()) {
                int index = amountIterator.nextInt();
                // Same rule as the detail rows with 18 px spacing: a 40 px label and a 60 px value
                // give max(40, 60, 50) + 18 = 78.
                amountHeights.add(Integer.valueOf(Math.max(((StaticLayout) amountLabelLayouts.get(index)).getHeight(),
                        Math.max(((StaticLayout) amountValueLayouts.get(index)).getHeight(), 50)) + 18));
            }
            int amountsTotal = 0;
            int amountHeightCount = amountHeights.size();
            for (int index = 0; index < amountHeightCount; index++) {
                amountsTotal += ((Number) amountHeights.get(index)).intValue();
            }
            // 70 px of fixed padding is added around the item line, the divider and the amount
            // rows.
            float itemSectionHeight = itemLayout.getHeight() + amountsTotal + 70.0F;
            Layout totalLayout = createStaticLayout(argString(call, "total"), createTextPaint(60.0F, highlightColor, true), 552, Layout.Alignment.ALIGN_OPPOSITE);
            // The total box is at least 132 px tall, or the total text plus 30 px above and below;
            // the text is later centred vertically inside it.
            float totalBoxHeight = Math.max(132.0F, totalLayout.getHeight() + 60.0F);
            // The gaps used while drawing after the header add up to 402 px: 120 to the details
            // panel, 36 between panels twice, and 210 below the total box for the payment pill and
            // footer. The formula adds 440, leaving 38 px under the footer panel, so the border
            // 24 px in runs below it. A change to any gap here or in the drawing code must be
            // matched in the other.
            int bitmapHeight = (int) (headerHeight + 120.0F + detailsHeight + 36.0F + itemSectionHeight + 36.0F + totalBoxHeight + 8.0F + 110.0F + 130.0F);
            // Fixed 1080 px width; every x coordinate below assumes it.
            Bitmap bitmap = Bitmap.createBitmap(1080, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(primaryColor);
            canvas.drawRect(0.0F, 0.0F, 1080.0F, headerHeight, paint);

            // Faint diamond pattern over the header
            paint.setColor(Color.argb(28, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0F);
            // x steps by 220 from -200 so diamonds straddle the left edge. Each diamond is 220 px
            // across, so with the same step on y, neighbours meet point to point.
            int lastX = Tasks.progressionLastElement(-200, 1080, 220);
            for (int x = -200; x <= lastX; x += 220) {
                // Only the diamond centres are limited to headerHeight, so the bottom row can
                // reach past the band.
                int lastY = Tasks.progressionLastElement(0, (int) headerHeight, 220);
                for (int y = 0; y <= lastY; y += 220) {
                    Path path = new Path();
                    float pathX = x;
                    float pathY = y;
                    path.moveTo(pathX, pathY - 110.0F);
                    path.lineTo(pathX + 110.0F, pathY);
                    path.lineTo(pathX, pathY + 110.0F);
                    path.lineTo(pathX - 110.0F, pathY);
                    path.close();
                    canvas.drawPath(path, paint);
                }
            }

            // The border is inset 24 px on every side and drawn as a 3 px stroke in the accent
            // colour.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(accentColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0F);
            float borderBottom = bitmapHeight - 24.0F;
            canvas.drawRect(24.0F, 24.0F, 1056.0F, borderBottom, paint);
            // Corner ornaments: x, y and the inward direction along each axis
            List corners = ListUtils.listOf(new List[]{
                    ListUtils.listOf(new Float[]{24.0F, 24.0F, 1.0F, 1.0F}),
                    ListUtils.listOf(new Float[]{1056.0F, 24.0F, -1.0F, 1.0F}),
                    ListUtils.listOf(new Float[]{24.0F, borderBottom, 1.0F, -1.0F}),
                    ListUtils.listOf(new Float[]{1056.0F, borderBottom, -1.0F, -1.0F})});
            // For the top-left entry (24, 24, +1, +1), the lines run from (24, 94) to (94, 94) and
            // from (94, 24) to (94, 94), closing a 70 px square. The full circle fills the 90 px
            // box from (24, 24) to (114, 114); min and max keep the RectF ordered when a direction
            // is negative.
            for (Object entry : corners) {
                List corner = (List) entry;
                float cornerX = ((Number) corner.get(0)).floatValue();
                float cornerY = ((Number) corner.get(1)).floatValue();
                float directionX = ((Number) corner.get(2)).floatValue();
                float directionY = ((Number) corner.get(3)).floatValue();
                float lineY = 70.0F * directionY + cornerY;
                float lineX = 70.0F * directionX + cornerX;
                canvas.drawLine(cornerX, lineY, lineX, lineY, paint);
                canvas.drawLine(lineX, cornerY, lineX, lineY, paint);
                float arcY = directionY * 90.0F + cornerY;
                float arcX = 90.0F * directionX + cornerX;
                canvas.drawArc(new RectF(Math.min(cornerX, arcX),
                        Math.min(cornerY, arcY), Math.max(cornerX, arcX), Math.max(cornerY, arcY)), 0.0F,
                        360.0F, false, paint);
            }
            // Later fills depend on the style being FILL again.
            paint.setStyle(Paint.Style.FILL);

            float textTop;
            if (logo != null) {
                // The logo frame is a 260 px square centred on x 540. Two rounded outlines are
                // drawn at 0 and 14 px inset, and the logo is clipped 18 px inside.
                RectF frame = new RectF(410.0F, 60.0F, 670.0F, 320.0F);
                paint.setColor(accentColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5.0F);
                canvas.drawRoundRect(frame, 48.0F, 48.0F, paint);
                canvas.drawRoundRect(new RectF(frame.left + 14.0F, frame.top + 14.0F, frame.right - 14.0F,
                        frame.bottom - 14.0F), 38.0F, 38.0F, paint);
                paint.setStyle(Paint.Style.FILL);
                // save and restore limit the rounded clip to the logo, so nothing drawn later is
                // clipped.
                canvas.save();
                Path clip = new Path();
                clip.addRoundRect(new RectF(frame.left + 18.0F, frame.top + 18.0F, frame.right - 18.0F,
                        frame.bottom - 18.0F), 34.0F, 34.0F, Path.Direction.CW);
                canvas.clipPath(clip);
                // Scale the logo to cover the clipped frame, centred
                float scale = Math.max((frame.width() - 36.0F) / logo.getWidth(),
                        (frame.height() - 36.0F) / logo.getHeight());
                // For a 512x256 logo, the 224 px box gives scale max(0.4375, 0.875) = 0.875, so
                // the logo is drawn at 448x224, centred, with its sides trimmed by the clip.
                float halfWidth = logo.getWidth() * scale / 2.0F;
                float halfHeight = logo.getHeight() * scale / 2.0F;
                canvas.drawBitmap(logo, null,
                        new RectF(frame.centerX() - halfWidth, frame.centerY() - halfHeight, frame.centerX() + halfWidth,
                        frame.centerY() + halfHeight), paint);
                canvas.restore();
                // Header text starts 40 px below the frame's bottom edge at 320.
                textTop = 360.0F;
            } else {
                textTop = 60.0F;
            }
            canvas.save();
            canvas.translate(64.0F, textTop);
            shopLayout.draw(canvas);
            canvas.restore();
            // Header lines are stacked 10 px below the shop name and 6 px below the address; the
            // phone line takes whatever y is left.
            float headerY = shopLayout.getHeight() + 10.0F + textTop;
            if (addressLayout != null) {
                canvas.save();
                canvas.translate(64.0F, headerY);
                addressLayout.draw(canvas);
                canvas.restore();
                headerY += addressLayout.getHeight() + 6.0F;
            }
            if (phoneLayout != null) {
                canvas.save();
                canvas.translate(64.0F, headerY);
                phoneLayout.draw(canvas);
                canvas.restore();
            }

            // Scalloped lower edge of the header
            paint.setColor(backgroundColor);
            // Circles of radius 22 every 44 px are centred on the header's bottom edge, so each
            // cuts a half-circle out of the band.
            for (float circleX = 0.0F; circleX < 1080.0F; circleX += 44.0F) {
                canvas.drawCircle(circleX + 22.0F, headerHeight, 22.0F, paint);
            }
            // The badge is a 420 px wide rounded box centred on x 540, running from 48 px above
            // badgeY to 24 px below it; the text baseline sits 2 px under badgeY.
            float badgeY = headerHeight + 64.0F;
            RectF badge = new RectF(330.0F, badgeY - 48.0F, 750.0F, badgeY + 24.0F);
            paint.setColor(accentColor);
            canvas.drawRoundRect(badge, 14.0F, 14.0F, paint);
            Paint badgePaint = createTextPaint(42.0F, primaryColor, true);
            badgePaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("RECEIPT", 540.0F, badgeY + 2.0F, badgePaint);

            float detailsTop = badgeY + 56.0F;
            // drawPanel leaves the paint in FILL style with the border colour, so the separator
            // code below sets its own colour and stroke width.
            drawPanel(paint, panelColor, canvas, accentColor, detailsTop, detailsHeight);
            // The first row starts 34 px into the panel, and each row advances by its computed
            // height.
            float rowY = detailsTop + 34.0F;
            for (int index = 0; index < detailCount; index++) {
                canvas.save();
                canvas.translate(100.0F, rowY);
                ((StaticLayout) detailLabelLayouts.get(index)).draw(canvas);
                canvas.restore();
                canvas.save();
                canvas.translate(408.8F, rowY);
                ((StaticLayout) detailValueLayouts.get(index)).draw(canvas);
                canvas.restore();
                rowY += ((Number) detailHeights.get(index)).floatValue();
                // The last row gets no separator. Separators sit 12 px above the next row's top,
                // inside the spacing added to each row height.
                if (index < details.size() - 1) {
                    paint.setColor(Color.rgb(225, 215, 190));
                    paint.setStrokeWidth(2.0F);
                    float separatorY = rowY - 12.0F;
                    canvas.drawLine(100.0F, separatorY, 980.0F, separatorY, paint);
                }
            }

            // The item panel starts 36 px below the details panel, the same gap counted in
            // bitmapHeight.
            float itemTop = detailsHeight + 36.0F + detailsTop;
            drawPanel(paint, panelColor, canvas, accentColor, itemTop, itemSectionHeight);
            float itemY = itemTop + 34.0F;
            canvas.save();
            canvas.translate(100.0F, itemY);
            itemLayout.draw(canvas);
            canvas.restore();
            // The divider sits 24 px under the item text, and the amount rows start 18 px below it
            // with no separators between them.
            float dividerY = itemLayout.getHeight() + 24.0F + itemY;
            paint.setColor(Color.rgb(225, 215, 190));
            canvas.drawLine(100.0F, dividerY, 980.0F, dividerY, paint);
            float amountY = dividerY + 18.0F;
            for (int index = 0; index < amountCount; index++) {
                canvas.save();
                canvas.translate(100.0F, amountY);
                ((StaticLayout) amountLabelLayouts.get(index)).draw(canvas);
                canvas.restore();
                canvas.save();
                canvas.translate(504.0F, amountY);
                ((StaticLayout) amountValueLayouts.get(index)).draw(canvas);
                canvas.restore();
                amountY += ((Number) amountHeights.get(index)).floatValue();
            }

            // A filled primary box with an accent outline inset 10 px holds the label on the left
            // and the total on the right.
            float totalTop = itemSectionHeight + 36.0F + itemTop;
            paint.setColor(primaryColor);
            float totalBottom = totalTop + totalBoxHeight;
            canvas.drawRoundRect(new RectF(64.0F, totalTop, 1016.0F, totalBottom), 28.0F, 28.0F, paint);
            paint.setColor(accentColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0F);
            canvas.drawRoundRect(new RectF(74.0F, totalTop + 10.0F, 1006.0F, totalBottom - 10.0F), 22.0F, 22.0F,
                    paint);
            paint.setStyle(Paint.Style.FILL);
            // The label is shrunk by fitTextPaint to fit 323.68 px and drawn in white; its
            // baseline is the box centre plus 16 px.
            canvas.drawText(argString(call, "totalLabel"), 104.0F, totalBoxHeight / 2.0F + totalTop + 16.0F,
                    fitTextPaint(argString(call, "totalLabel"), 44.0F, Color.WHITE, 323.68F));
            canvas.save();
            // The total is right-aligned in a 552 px layout starting at x 423.84, so it ends at
            // 975.84. It is centred vertically by splitting the leftover height equally.
            canvas.translate(423.84003F, (totalBoxHeight - totalLayout.getHeight()) / 2.0F + totalTop);
            totalLayout.draw(canvas);
            canvas.restore();

            // The payment line sits 64 px below the total box. The pill is the text width plus 64
            // px, capped at 952, and runs from 46 px above to 18 px below the baseline.
            float paymentY = totalBoxHeight + 64.0F + totalTop;
            Paint paymentPaint = fitTextPaint(argString(call, "payment"), 36.0F, Color.rgb(160, 40, 40), 888.0F);
            float pillWidth = Math.min(paymentPaint.measureText(argString(call, "payment")) + 64.0F, 952.0F);
            paint.setColor(Color.rgb(252, 232, 228));
            float halfPill = pillWidth / 2.0F;
            canvas.drawRoundRect(new RectF(540.0F - halfPill, paymentY - 46.0F, 540.0F + halfPill,
                    paymentY + 18.0F), 32.0F, 32.0F, paint);
            paymentPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(argString(call, "payment"), 540.0F, paymentY, paymentPaint);
            // The footer panel is 92 px tall and starts 54 px below the payment baseline; the
            // thank-you text is fitted to 880 px, with its baseline 60 px into the panel.
            float footerTop = paymentY + 54.0F;
            drawPanel(paint, panelColor, canvas, accentColor, footerTop, 92.0F);
            Paint thanksPaint = fitTextPaint(argString(call, "thankYou") + "  \u2728", 36.0F, primaryColor, 880.0F);
            thanksPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(argString(call, "thankYou") + "  \u2728", 540.0F, footerTop + 60.0F, thanksPaint);

            // Remove older rendered receipts from the cache before writing a new one
            try {
                File[] files = activity.getCacheDir().listFiles(new ReceiptFileFilter());
                if (files != null) {
                    // Keeps the first two files in FileComparator(1) order and deletes the rest.
                    // Failures are ignored so a vanished file never blocks rendering; the new file
                    // is written afterwards, so up to three can exist.
                    Iterator iterator = CollectionUtils.drop(2, ArrayUtils.sortedWith(files, new FileComparator(1))).iterator();
                    while (iterator.hasNext()) {
                        ((File) iterator.next()).delete();
                    }
                }
            } catch (Throwable e) {}
            // The millisecond timestamp in the name keeps each render a distinct file.
            File file = new File(activity.getCacheDir(), "mhat-receipt-" + System.currentTimeMillis() + ".png");
            FileOutputStream stream = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Throwable e) {
                Closeables.closeFinally(stream, e);
                throw e;
            }
            Closeables.closeFinally(stream, null);
            // shareSellerReceipt opens a chooser and answers TRUE; renderSellerReceipt answers
            // with the absolute path of the PNG.
            if (LanguageUtils.isEqual(method, "shareSellerReceipt")) {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("image/png");
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, "Receipt"));
                result.success(Boolean.TRUE);
                return;
            }
            result.success(file.getAbsolutePath());
        } catch (Throwable e) {
            result.error("receipt", e.getMessage(), null);
        }
    }

    /**
     * Writes content as one complete UTF-8 entry. Closing the entry before returning lets the
     * caller add the next entry or finish the archive; ZipOutputStream throws ZipException if the
     * same name is used twice.
     */
    public static final void writeZipEntry(ZipOutputStream stream, String name, String content) throws IOException {
        stream.putNextEntry(new ZipEntry(name));
        byte[] bytes = content.getBytes(Charsets.UTF_8);
        stream.write(bytes);
        stream.closeEntry();
    }

    /**
     * A missing or null argument becomes an empty string, which the receipt code treats as "leave
     * this row out". A non-String argument makes the cast throw.
     */
    public static final String argString(MethodCall call, String key) {
        String value = (String) call.argument(key);
        return value == null ? "" : value;
    }

    /**
     * Decodes the logo with the largest power-of-two sample size that keeps both sides at least
     * 512 px. For example, 2048x2048 decodes at sample 4 to 512x512, while 600x400 stays at sample
     * 1. An empty path or an unreadable file returns null, and the receipt is then drawn without a
     * logo frame.
     */
    public static final Bitmap loadLogoBitmap(String path) {
        if (path.length() != 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            int sampleSize = 1;
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                while (true) {
                    int next = sampleSize * 2;
                    if (bounds.outWidth / next < 512 || bounds.outHeight / next < 512) {
                        break;
                    }
                    sampleSize = next;
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = sampleSize;
                return BitmapFactory.decodeFile(path, decode);
            }
        }
        return null;
    }

    /**
     * Fills a rounded panel across the inner width, 64 to 1016, and outlines it with a 2.5 px
     * stroke in borderColor. It changes the shared paint's colour and stroke width and leaves the
     * style on FILL, so callers must set the colour again before their next fill.
     */
    public static final void drawPanel(Paint paint, int fillColor, Canvas canvas, int borderColor, float top, float height) {
        paint.setColor(fillColor);
        float bottom = height + top;
        canvas.drawRoundRect(new RectF(64.0F, top, 1016.0F, bottom), 28.0F, 28.0F, paint);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5F);
        canvas.drawRoundRect(new RectF(64.0F, top, 1016.0F, bottom), 28.0F, 28.0F, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Bold paint whose size shrinks in 2px steps (down to 20px) until the text fits maxWidth. */
    public static final TextPaint fitTextPaint(String text, float size, int color, float maxWidth) {
        TextPaint paint = createTextPaint(size, color, true);
        // The loop also ends once the size reaches 20 or less, so very long text is drawn at that
        // size even if it is still wider than maxWidth; starting from an even size such as 44, it
        // stops exactly at 20.
        while (paint.getTextSize() > 20.0F && paint.measureText(text) > maxWidth) {
            paint.setTextSize(paint.getTextSize() - 2.0F);
        }
        return paint;
    }

    /**
     * Ends the current recording and releases its AudioRecord when that is possible; it runs
     * before every new start and from onPause. The fields are copied to locals first, so the steps
     * below act on the session being stopped even if a new one is published meanwhile.
     */
    public final void stopRecording() {
        // Setting recording to false and bumping sessionId makes the session number given to the
        // recording task stale.
        recording = false;
        sessionId++;
        AudioRecord currentRecorder = this.recorder;
        AtomicBoolean released = this.recorderReleased;
        Thread thread = this.recordingThread;
        this.recordingThread = null;
        if (currentRecorder != null) {
            try {
                // stop can throw on a recorder that is not capturing; that error is ignored and
                // the teardown goes on.
                currentRecorder.stop();
            } catch (Throwable e) {}
        }
        if (thread != null) {
            try {
                // Waits at most one second for the recording thread; interruption and other errors
                // are ignored.
                thread.join(1000L);
            } catch (Throwable e) {}
        }
        // Only release once the recording thread is gone; the flag guards against a double release
        if (thread == null || !thread.isAlive()) {
            synchronized (audioLock) {
                // The field is cleared only if it still holds this recorder, so a recorder
                // published by a later startRecording is left in place.
                if (this.recorder == currentRecorder) {
                    this.recorder = null;
                }
            }
            // The recorder is released directly when no flag exists; otherwise only when this call
            // wins the flag that the recording task also holds.
            if ((released == null || released.compareAndSet(false, true)) && currentRecorder != null) {
                try {
                    currentRecorder.release();
                } catch (Throwable e) {}
            }
        }
    }

    /**
     * Copies a picked content URI to a temporary cache file capped at 31457280 bytes (30 MiB),
     * then decodeScaleAndSave writes the JPEG to destination. The temp file is deleted on success
     * and on failure, a decode failure also deletes destination, and every error is rethrown to
     * the caller.
     */
    public final void copyPickedImage(Uri uri, File destination, int maxDim) throws Exception {
        File temp = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + ".tmp");
        try {
            // openInputStream can return null for some providers; that case is reported as "Cannot
            // read photo".
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new Exception("Cannot read photo");
            }
            try {
                copyStreamLimited(input, temp, 31457280L);
            } catch (Throwable e) {
                Closeables.closeFinally(input, e);
                throw e;
            }
            input.close();
            if (!decodeScaleAndSave(this, temp, destination, maxDim)) {
                destination.delete();
                throw new Exception("Cannot decode photo");
            }
        } catch (Throwable e) {
            temp.delete();
            throw e;
        }
        temp.delete();
    }

    /**
     * Runs the bundled ONNX model on one clip of float samples and returns the first row of its
     * int64 output. The session is created on first use from the asset bytes with two intra-op
     * threads. The whole method holds sessionLock, so only one session is ever built and runs
     * never overlap.
     */
    public final long[] runAsrModel(float[] samples) throws Exception {
        synchronized (sessionLock) {
            if (this.ortSession == null) {
                InputStream input = getAssets().open("flutter_assets/assets/asr/freococo-q4.onnx");
                byte[] model;
                try {
                    // The buffer starts at the larger of the stream's available() estimate and 8
                    // KiB, and grows as the copy needs.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, input.available()));
                    MathUtils.copyTo(input, buffer);
                    model = buffer.toByteArray();
                } catch (Throwable e) {
                    Closeables.closeFinally(input, e);
                    throw e;
                }
                input.close();
                this.ortEnvironment = OrtEnvironment.getEnvironment();
                OrtSession.SessionOptions options = new OrtSession.SessionOptions();
                options.setIntraOpNumThreads(2);
                this.ortSession = this.ortEnvironment.createSession(model, options);
            }
            // The input tensor has shape [1, n], a batch of one clip; 48000 samples, for example,
            // give shape [1, 48000].
            OnnxTensor tensor = OnnxTensor.createTensor(this.ortEnvironment, FloatBuffer.wrap(samples), new long[]{1L, samples.length});
            long[] tokens;
            try {
                // The model is fed under the input name "audio"; the map holds only that one
                // entry.
                OrtSession.Result result = this.ortSession.run(Collections.singletonMap("audio", tensor));
                try {
                    // The first output must be a long[][]. Any other type fails the cast, the
                    // result is closed, and the error propagates.
                    Object value = result.get(0).getValue();
                    tokens = ((long[][]) value)[0];
                } catch (Throwable e) {
                    Closeables.closeFinally(result, e);
                    throw e;
                }
                Closeables.closeFinally(result, null);
            } catch (Throwable e) {
                Closeables.closeFinally(tensor, e);
                throw e;
            }
            // The tensor is closed on both paths, and the result is closed before the tensor.
            Closeables.closeFinally(tensor, null);
            return tokens;
        }
    }

    /**
     * Completes requests parked by the handlers. Each branch takes and clears its field before
     * doing anything else, so the callback is answered once and a new request can start.
     * A cancelled or empty result answers null, or FALSE for a backup save, instead of an error.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 46) {
            MethodResult callback = this.backupSaveCallback;
            this.backupSaveCallback = null;
            File source = this.backupSaveFile;
            this.backupSaveFile = null;
            Uri uri = null;
            if (resultCode == RESULT_OK && data != null) {
                uri = data.getData();
            }
            // Both the chosen URI and the file prepared for request 46 are needed; otherwise the
            // save is answered FALSE.
            if (uri != null && source != null) {
                Tasks.startThread("mhat-backup-save", new BackupSaveTask(this, uri, source, callback));
                return;
            }
            if (callback != null) {
                callback.success(Boolean.FALSE);
            }
        } else if (requestCode == 47) {
            MethodResult callback = this.backupPickCallback;
            this.backupPickCallback = null;
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (uri != null) {
                // PickResultTask gets mode 0 here, 1 for warranty photos and 2 for profile photos;
                // the copy itself runs on the named thread.
                Tasks.startThread("mhat-backup-pick", new PickResultTask(this, uri, callback, 0));
                return;
            }
            if (callback != null) {
                callback.success(null);
            }
        } else if (requestCode == 44) {
            MethodResult callback = this.warrantyPhotoCallback;
            this.warrantyPhotoCallback = null;
            File photo = this.warrantyCameraFile;
            this.warrantyCameraFile = null;
            // The capture counts only if the camera filled the app's own file. A cancelled or
            // failed capture deletes that file so empty files do not collect in the warranty
            // folder.
            if (resultCode == RESULT_OK && photo != null && photo.exists() && photo.length() > 0L) {
                Tasks.startThread("mhat-warranty-camera", new WarrantyCameraTask(photo, this, callback));
                return;
            }
            if (photo != null) {
                photo.delete();
            }
            if (callback != null) {
                callback.success(null);
            }
        } else if (requestCode == 45) {
            MethodResult callback = this.warrantyPhotoCallback;
            this.warrantyPhotoCallback = null;
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (uri != null) {
                Tasks.startThread("mhat-warranty-photo", new PickResultTask(this, uri, callback, 1));
                return;
            }
            if (callback != null) {
                callback.success(null);
            }
        } else if (requestCode == 42) {
            MethodResult callback = this.profilePhotoCallback;
            this.profilePhotoCallback = null;
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (uri != null) {
                Tasks.startThread("mhat-profile-photo", new PickResultTask(this, uri, callback, 2));
                return;
            }
            if (callback != null) {
                callback.success(null);
            }
        }
    }

    /** Answers the security and media channels; the host calls this while the activity is created. */
    @Override
    public final void configureFlutterEngine() {
        setMethodCallHandler("top.dorridor.mhat/security", new ChannelHandler(this, 0));
        setMethodCallHandler("top.dorridor.mhat/media", new ChannelHandler(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reads the stored app JSON under "flutter.mhat_v1" and, when appLockEnabled is true,
            // posts the same UiRunnable that setSecure uses with true. Missing preferences or
            // malformed JSON are ignored.
            String raw = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).getString("flutter.mhat_v1", null);
            if (raw != null && new JSONObject(raw).optBoolean("appLockEnabled", false)) {
                runOnUiThread(new UiRunnable(true, this));
            }
        } catch (Throwable e) {}
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Leaving the screen ends an active recording and discards its collected audio by
        // replacing the list under audioLock.
        if (recording) {
            stopRecording();
            synchronized (audioLock) {
                audioChunks = new ArrayList<>();
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 43 answers a plain boolean. Request 41 is the microphone request, which on grant
        // goes straight into startRecording with the same callback. An empty grantResults, as when
        // the request is interrupted, counts as denied.
        if (requestCode == 43) {
            MethodResult callback = this.permissionCallback;
            this.permissionCallback = null;
            if (callback != null) {
                callback.success(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
        if (requestCode == 41) {
            MethodResult callback = this.micPermissionCallback;
            this.micPermissionCallback = null;
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.error("permission", "Microphone permission denied", null);
                }
            } else if (callback != null) {
                startRecording(callback);
            }
        }
    }

    /**
     * Starts a fresh 16 kHz capture. Any previous session is stopped first, then sessionId is
     * bumped again and captured for the new task. The callback is answered with success once
     * capture has started, or with an error if the recorder fails to initialise or anything
     * throws.
     */
    public final void startRecording(MethodResult result) {
        try {
            stopRecording();
            this.sessionId++;
            int session = this.sessionId;
            int minBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is the larger of the platform minimum and 16000 bytes.
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 16000));
            // An uninitialised recorder is released at once and reported as "Microphone
            // unavailable".
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                synchronized (audioLock) {
                    // Order matters: the chunks are reset before the recorder and its flag are
                    // published and recording becomes true. The beep plays before capture starts,
                    // and the thread starts last with the session number, recorder and release
                    // flag.
                    audioChunks = new ArrayList<>();
                }
                recorder = record;
                AtomicBoolean released = recorderReleased = new AtomicBoolean(false);
                recording = true;
                playBeep();
                record.startRecording();
                recordingThread = Tasks.startThread("mhat-asr-record", new BackgroundTask(this, session, record, released));
                result.success(null);
                return;
            }
            record.release();
            result.error("recorder", "Microphone unavailable", null);
        } catch (Throwable e) {
            recording = false;
            result.error("recorder", e.getMessage(), null);
        }
    }

    /**
     * On API 30 and later BiometricCompat checks the manager, and on API 29 the manager is asked
     * directly; both must return BIOMETRIC_SUCCESS. API 28 only checks for the fingerprint system
     * feature.
     * Anything older, and any exception, gives false.
     */
    public final boolean canAuthenticateBiometrics() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 30) {
                BiometricManager manager = getSystemService(BiometricManager.class);
                if (manager == null || BiometricCompat.canAuthenticate(manager) != BiometricManager.BIOMETRIC_SUCCESS) {
                    return false;
                }
            } else {
                if (sdk != 29) {
                    if (sdk == 28) {
                        return getPackageManager().hasSystemFeature("android.hardware.fingerprint");
                    }
                    return false;
                }
                BiometricManager manager = getSystemService(BiometricManager.class);
                if (manager == null || manager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {}
        return false;
    }
}
