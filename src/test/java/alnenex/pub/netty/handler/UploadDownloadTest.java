/*
 * Runs a box in-process with an owner phone and checks how generated media are uploaded,
 * thumbnailed, stored and downloaded. @BeforeAll builds the native HEIF library if it is absent
 * and makes a JPEG, a rotated JPEG, a PNG, an MP4 and a HEIC (the last encoded with the heif-enc
 * tool). It uploads each to the top folder of the first disk, maps the listed names to ids, and
 * waits until every stored copy has the at-rest layout. The tests then read FILES and IDS, which
 * are filled only in setup, to compare stored bytes, thumbnail sizes, whole and ranged downloads,
 * and refused requests.
 */
package alnenex.pub.netty.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Upload of a JPEG, PNG, MP4 and HEIC from a phone, thumbnails, the stored at-rest format and /getFile. */
class UploadDownloadTest {

    /**
     * Owner phone bound once for all tests; refusals copies its accessId and appKey to build a
     * caller with a wrong cookie.
     */
    static Phone owner;

    /**
     * Serial of the owner's first disk; every upload goes to folder id 0 on it.
     */
    static String disk;

    /** name → bytes, uploaded once; ids → file id as listed. */
    static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    /**
     * Filled from the folder listing, and setup fails unless its keys end up equal to those of
     * FILES.
     */
    static final Map<String, Long> IDS = new LinkedHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        File dir = new File(System.getProperty("user.dir"));
        // The script builds the HEIF library only when lib/libheif_java.so is missing, so later
        // runs reuse it; a non-zero exit fails setup.
        if (!new File(dir, "lib/libheif_java.so").exists()) {
            Process build = new ProcessBuilder("sh", "../../stubs/native/heif/build.sh", ".").directory(dir).inheritIO().start();
            assertEquals(0, build.waitFor(), "stubs/native/heif/build.sh");
        }
        TestBox.serve();
        owner = Phone.bound("owner-upload", true);
        disk = owner.firstDisk();
        // Seed 7 makes the pictures the same on every run; they draw from it in the order below,
        // so reordering them changes their bytes.
        Random random = new Random(7);
        FILES.put("photo.jpg", image(640, 480, random, "jpg"));
        FILES.put("turned.jpg", turned(image(2000, 1500, random, "jpg")));
        FILES.put("noise.png", image(700, 700, random, "png"));
        FILES.put("clip.mp4", video());
        File png = new File(dir, "heic-src.png");
        Files.write(png.toPath(), image(1200, 900, random, "png"));
        File heic = new File(dir, "photo.heic");
        // heif-enc encodes the PNG at quality 90, and setup fails if the tool exits non-zero.
        assertEquals(0, new ProcessBuilder("heif-enc", "-q", "90", "-o", heic.getPath(), png.getPath()).inheritIO().start().waitFor(), "heif-enc");
        FILES.put("photo.heic", Files.readAllBytes(heic.toPath()));
        for (Map.Entry<String, byte[]> file : FILES.entrySet()) {
            // Every upload must answer code 1; the file name becomes the failure message.
            assertEquals(1, owner.upload(disk, 0, file.getKey(), file.getValue()).getInt("code"), file.getKey());
        }
        // Only one page of 50 entries is read, so a file listed beyond it would be missing from
        // IDS and fail the key-set check below.
        JSONArray list = owner.call("getDirPath", new JSONObject().put("fileId", 0).put("diskSerial", disk).put("pageNo", 1).put("pageSize", 50))
                .getJSONObject("data").getJSONArray("listPath");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            if (FILES.containsKey(entry.getString("name"))) {
                // The listed size must equal the uploaded length before the id is recorded.
                assertEquals(FILES.get(entry.getString("name")).length, entry.getLong("fileLen"));
                IDS.put(entry.getString("name"), entry.getLong("id"));
            }
        }
        assertEquals(FILES.keySet(), IDS.keySet(), list.toString());
        for (String name : FILES.keySet()) {
            // Waiting here means no test starts before every file has reached the at-rest layout.
            awaitStored(name);
        }
    }

    /** Noise (half the rows) over a gradient, so PNG and HEIC come out large enough for a generated medium picture. */
    static byte[] image(int w, int h, Random random, String format) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Even rows get random colours below 0xffffff; odd rows get red rising across x
                // and green rising down y, so at x=320 of 640 the red is 320*255/640 = 127.
                image.setRGB(x, y, y % 2 == 0 ? random.nextInt(0xffffff) : (x * 255 / w) << 16 | (y * 255 / h) << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The JPEG with an EXIF segment after its start marker: orientation 6, taken turned (shown rotated by 90°). */
    static byte[] turned(byte[] jpg) {
        byte[] exif = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are copied before the segment and the rest after it, so the image
        // grows by exactly the array's 36 bytes.
        out.write(jpg, 0, 2);
        out.write(exif, 0, exif.length);
        out.write(jpg, 2, jpg.length - 2);
        return out.toByteArray();
    }

    /**
     * Records 50 frames at 25 fps, two seconds of 320×240 MPEG-4, with a square moving 5 pixels
     * right each frame; try-with-resources closes the recorder so the file is complete before it
     * is read back.
     */
    static byte[] video() throws Exception {
        File mp4 = new File("clip.mp4");
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(mp4, 320, 240)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(25);
            recorder.start();
            Java2DFrameConverter converter = new Java2DFrameConverter();
            for (int i = 0; i < 50; i++) {
                BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
                frame.getGraphics().fillRect(i * 5, 60, 60, 60);
                recorder.record(converter.convert(frame));
            }
        }
        return Files.readAllBytes(mp4.toPath());
    }

    /** Waits until the stored file is in the at-rest format (thumbnails are made before it is encoded). */
    static byte[] awaitStored(String name) throws Exception {
        byte[] original = FILES.get(name);
        // Polls up to 600 × 100 ms, about a minute, and reads the stored path again from the file
        // record on each try.
        for (int i = 0; i < 600; i++) {
            File stored = new File(IocBeanManager.ioc.get(FileInfoDao.class).selectById(IDS.get(name)).getRealPath());
            byte[] bytes = Files.readAllBytes(stored.toPath());
            // The at-rest layout is recognised only by its size, 36 bytes more than the original.
            if (bytes.length == original.length + 36) {
                return bytes;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " never stored in the at-rest format");
    }

    @Test
    void uploadsAreListedWithThumbnailsAndStoredAtRest() throws Exception {
        for (String name : FILES.keySet()) {
            byte[] original = FILES.get(name);
            byte[] stored = awaitStored(name);
            // Layout checked: the first four bytes are bitwise inverted, bytes 4 onward match the
            // original, the original first four bytes follow right after it, and the last eight
            // bytes are the marker text; the other 24 of the 36 added bytes are not checked.
            for (int i = 0; i < 4; i++) {
                assertEquals((byte) ~original[i], stored[i], name);
            }
            assertArrayEquals(Arrays.copyOfRange(original, 4, original.length), Arrays.copyOfRange(stored, 4, original.length), name);
            assertArrayEquals(Arrays.copyOf(original, 4), Arrays.copyOfRange(stored, original.length, original.length + 4), name);
            assertEquals("ALNXTAIL", new String(stored, stored.length - 8, 8), name);

            // small fits 200 (a video's frame is kept as its small picture, unscaled); medium is the picture fitted to 1280
            // (a copy of the original below 500 KB; a video's medium is its small picture)
            int side = Map.of("photo.jpg", 640, "turned.jpg", 1280, "noise.png", 700, "clip.mp4", 320, "photo.heic", 1200).get(name);
            assertEquals(name.endsWith(".mp4") ? side : 200, longestSide(owner.download(IDS.get(name), 1, null).body()), name + " small");
            // The PNG's medium picture is checked only where WEBP holds.
            if (!name.endsWith(".png") || WEBP) {
                assertEquals(side, longestSide(owner.download(IDS.get(name), 3, null).body()), name + " medium");
            }
        }
        // the turned photo's medium picture stands upright
        assertEquals(960, ImageIO.read(new ByteArrayInputStream(owner.download(IDS.get("turned.jpg"), 3, null).body())).getWidth());

        // a file already in the at-rest format: thumbnails come from a decrypted temp copy, which is then deleted
        assertEquals(1, owner.upload(disk, 0, "again.jpg", awaitStored("photo.jpg")).getInt("code"));
        long again = listedId("again.jpg");
        assertEquals(200, longestSide(owner.download(again, 1, null).body()));
        File tempDir = new File(FileUtils.getDefaultRootDir() + FileUtils.TEMP_FILE_DIR);
        // Counts temp files whose contents equal the plain photo.jpg, then polls up to 50 × 100 ms
        // for them to disappear.
        java.util.function.LongSupplier plainCopies = () -> Arrays.stream(tempDir.listFiles(File::isFile))
                .filter(f -> Arrays.equals(FILES.get("photo.jpg"), cn.hutool.core.io.FileUtil.readBytes(f))).count();
        for (int i = 0; i < 50 && plainCopies.getAsLong() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, plainCopies.getAsLong(), "a plain copy left in the temp folder");
    }

    /** A PNG's medium thumbnail is WebP, whose native library webp-imageio ships for x86_64 only (README). */
    static final boolean WEBP = "amd64".equals(System.getProperty("os.arch"));

    static int longestSide(byte[] picture) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        // Returns -1 when ImageIO cannot decode the bytes, so an unreadable thumbnail fails the
        // size comparison instead of throwing.
        return image == null ? -1 : Math.max(image.getWidth(), image.getHeight());
    }

    @Test
    void downloadsWholeAndRangeByteIdentical() throws Exception {
        for (String name : FILES.keySet()) {
            byte[] original = FILES.get(name);
            // The second argument 0 returns the file itself, compared with the original here,
            // whereas 1 and 3 above return thumbnails.
            HttpResponse<byte[]> whole = owner.download(IDS.get(name), 0, null);
            assertArrayEquals(original, whole.body(), name);
            // The range bytes=2-1001 is inclusive: 1000 bytes at indexes 2 to 1001, answered with
            // 206 and a Content-Range naming the total length.
            HttpResponse<byte[]> part = owner.download(IDS.get(name), 0, "bytes=2-1001");
            assertEquals(206, part.statusCode());
            assertEquals("bytes 2-1001/" + original.length, part.headers().firstValue("Content-Range").orElse(null));
            assertArrayEquals(Arrays.copyOfRange(original, 2, 1002), part.body(), name);
            // An open-ended range runs to the last byte.
            HttpResponse<byte[]> rest = owner.download(IDS.get(name), 0, "bytes=100-");
            assertArrayEquals(Arrays.copyOfRange(original, 100, original.length), rest.body(), name);
            // An end 1000 bytes past the file is cut back to the file's end, not refused.
            HttpResponse<byte[]> over = owner.download(IDS.get(name), 0, "bytes=100-" + (original.length + 1000));
            assertArrayEquals(Arrays.copyOfRange(original, 100, original.length), over.body(), name + " range end past the end");
        }
    }

    @Test
    void chunkedUploadIsStored() throws Exception {
        // 200 copies of a 15-byte line, 3000 bytes of UTF-8 text.
        byte[] text = "sent in chunks\n".repeat(200).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String taskId = owner.call("createUploadTaskV2", Phone.uploadTask(disk, 0, "chunked.txt", text.length)).getJSONObject("data").getString("taskId");
        // The whole text goes in one call from offset 0 with the extra flag set, and the result is
        // checked through a normal download.
        assertEquals(1, owner.sendFile(taskId, 0, text, true).getInt("code"));
        assertArrayEquals(text, owner.download(listedId("chunked.txt"), 0, null).body());
    }

    /** The id of a file the owner's top folder lists by that name. */
    static long listedId(String name) throws Exception {
        // Reads only the first 50 entries, and orElseThrow fails the test when the name is not
        // among them.
        return owner.call("getDirPath", new JSONObject().put("fileId", 0).put("diskSerial", disk).put("pageNo", 1).put("pageSize", 50))
                .getJSONObject("data").getJSONArray("listPath").toList().stream().map(e -> new JSONObject((Map<?, ?>) e))
                .filter(e -> name.equals(e.getString("name"))).findFirst().orElseThrow().getLong("id");
    }

    @Test
    void refusals() throws Exception {
        // Sending bytes to a task id that was never created answers DATA_ERROR.
        JSONObject unknown = owner.sendFile("no-such-task", 0, new byte[10]);
        assertEquals(ResultCode.DATA_ERROR.getCode(), unknown.getInt("code"));

        // Same accessId and appKey as the owner but a wrong cookie, so the download must be
        // refused with 403.
        Phone forger = new Phone(owner.accessId);
        forger.cookie = "not-the-cookie";
        forger.appKey = owner.appKey;
        assertEquals(403, forger.download(IDS.get("photo.jpg"), 0, null).statusCode());

        byte[] jpg = FILES.get("photo.jpg");
        // A range that starts 10 bytes past the end answers 404, unlike an overlong end, which is
        // trimmed.
        HttpResponse<byte[]> past = owner.download(IDS.get("photo.jpg"), 0, "bytes=" + (jpg.length + 10) + "-");
        assertEquals(404, past.statusCode());
    }
}
