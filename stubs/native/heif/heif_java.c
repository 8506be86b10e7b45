/*
 * Stand-in for the native library lib/libheif_java.so that com.norlarix.libheif.HeifContext loads.
 * Implements only the natives HeifUtils calls (readFromFile, thumbnailGen, release) on top of
 * Debian's libheif and libjpeg. Failures throw com.norlarix.libheif.HeifException.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <setjmp.h>
#include <libheif/heif.h>
#include <jpeglib.h>

static void throw_heif(JNIEnv *env, const char *msg, int code) {
    jclass cls = (*env)->FindClass(env, "com/norlarix/libheif/HeifException");
    if (!cls) return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    jobject ex = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, msg), code);
    if (ex) (*env)->Throw(env, (jthrowable) ex);
}

static jfieldID inst_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeInst", "J");
}

static void free_ctx(JNIEnv *env, jobject self) {
    jlong h = (*env)->GetLongField(env, self, inst_field(env, self));
    if (h != -1 && h != 0) heif_context_free((struct heif_context *) (intptr_t) h);
    (*env)->SetLongField(env, self, inst_field(env, self), -1);
}

JNIEXPORT void JNICALL Java_com_norlarix_libheif_HeifContext_release(JNIEnv *env, jobject self) {
    free_ctx(env, self);
}

JNIEXPORT void JNICALL Java_com_norlarix_libheif_HeifContext_readFromFile(JNIEnv *env, jobject self, jstring jname) {
    free_ctx(env, self);
    if (!jname) { throw_heif(env, "file name is null", heif_error_Usage_error); return; }
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct heif_context *ctx = heif_context_alloc();
    struct heif_error err = heif_context_read_from_file(ctx, name, NULL);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (err.code != heif_error_Ok) {
        throw_heif(env, err.message, err.code); /* message lives in ctx */
        heif_context_free(ctx);
        return;
    }
    (*env)->SetLongField(env, self, inst_field(env, self), (jlong) (intptr_t) ctx);
}

struct jerr { struct jpeg_error_mgr mgr; jmp_buf jmp; };

static void jerr_exit(j_common_ptr cinfo) { longjmp(((struct jerr *) cinfo->err)->jmp, 1); }

/* Scales the RGB image (area average) so that its longer side is at most max, writes it as JPEG. */
static int write_jpeg(const uint8_t *src, int stride, int w, int h, int max, const char *path) {
    int tw = w, th = h;
    if (w > max || h > max) {
        if (w >= h) { tw = max; th = (int) ((int64_t) h * max / w); }
        else { th = max; tw = (int) ((int64_t) w * max / h); }
        if (tw < 1) tw = 1;
        if (th < 1) th = 1;
    }
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    uint8_t *row = malloc((size_t) tw * 3);
    struct jpeg_compress_struct c;
    struct jerr je;
    c.err = jpeg_std_error(&je.mgr);
    je.mgr.error_exit = jerr_exit;
    if (setjmp(je.jmp)) { jpeg_destroy_compress(&c); free(row); fclose(f); remove(path); return 0; }
    jpeg_create_compress(&c);
    jpeg_stdio_dest(&c, f);
    c.image_width = tw; c.image_height = th; c.input_components = 3; c.in_color_space = JCS_RGB;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, 85, TRUE);
    jpeg_start_compress(&c, TRUE);
    for (int y = 0; y < th; y++) {
        int y0 = (int) ((int64_t) y * h / th), y1 = (int) ((int64_t) (y + 1) * h / th);
        if (y1 <= y0) y1 = y0 + 1;
        for (int x = 0; x < tw; x++) {
            int x0 = (int) ((int64_t) x * w / tw), x1 = (int) ((int64_t) (x + 1) * w / tw);
            if (x1 <= x0) x1 = x0 + 1;
            uint32_t s[3] = {0, 0, 0}, n = (uint32_t) (x1 - x0) * (y1 - y0);
            for (int yy = y0; yy < y1; yy++) {
                const uint8_t *p = src + (size_t) yy * stride + (size_t) x0 * 3;
                for (int xx = x0; xx < x1; xx++, p += 3) { s[0] += p[0]; s[1] += p[1]; s[2] += p[2]; }
            }
            for (int k = 0; k < 3; k++) row[x * 3 + k] = (uint8_t) ((s[k] + n / 2) / n);
        }
        JSAMPROW rp = row;
        jpeg_write_scanlines(&c, &rp, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    free(row);
    return fclose(f) == 0;
}

/* Decodes the primary image and writes each target whose name is non-empty and width > 0. */
JNIEXPORT jboolean JNICALL Java_com_norlarix_libheif_HeifContext_thumbnailGen(JNIEnv *env, jobject self,
        jstring jsmall, jint smallMax, jstring jmedium, jint mediumMax) {
    jlong h = (*env)->GetLongField(env, self, inst_field(env, self));
    if (h == -1 || h == 0) { throw_heif(env, "no HEIF file read", heif_error_Usage_error); return JNI_FALSE; }
    struct heif_image_handle *handle = NULL;
    struct heif_image *img = NULL;
    struct heif_error err = heif_context_get_primary_image_handle((struct heif_context *) (intptr_t) h, &handle);
    if (err.code == heif_error_Ok) {
        err = heif_decode_image(handle, &img, heif_colorspace_RGB, heif_chroma_interleaved_RGB, NULL);
    }
    if (err.code != heif_error_Ok) {
        throw_heif(env, err.message, err.code);
        if (handle) heif_image_handle_release(handle);
        return JNI_FALSE;
    }
    int stride;
    const uint8_t *data = heif_image_get_plane_readonly(img, heif_channel_interleaved, &stride);
    int w = heif_image_get_width(img, heif_channel_interleaved), ht = heif_image_get_height(img, heif_channel_interleaved);
    jstring names[2] = {jsmall, jmedium};
    jint maxs[2] = {smallMax, mediumMax};
    const char *failed = NULL;
    for (int i = 0; i < 2 && !failed; i++) {
        if (!names[i] || maxs[i] <= 0 || (*env)->GetStringUTFLength(env, names[i]) == 0) continue;
        const char *path = (*env)->GetStringUTFChars(env, names[i], NULL);
        if (!write_jpeg(data, stride, w, ht, maxs[i], path)) failed = "cannot write JPEG";
        (*env)->ReleaseStringUTFChars(env, names[i], path);
    }
    heif_image_release(img);
    heif_image_handle_release(handle);
    if (failed) { throw_heif(env, failed, heif_error_Encoding_error); return JNI_FALSE; }
    return JNI_TRUE;
}
