/*
 * libmjsdk_core: the natives of com.wellatra.mjsdk.utils.EncryptionUtil.
 *
 * Format of an encrypted block (byte form):
 *   'M' 'J' <type> 0x01   4-byte header; type is the cryptType (0 or 1)
 *   nonce                 16 bytes
 *   data                  the plain data under RC4, keyed with the built-in key of the type
 *                         followed by the nonce (32 key bytes); as long as the plain data
 * So an encrypted block is 20 bytes longer than its data. The nonce is the key argument when one
 * is given (EncryptionUtil passes the first 16 bytes of the request's event id), else 16 random
 * bytes. The String form is the same block over the text's UTF-8 bytes, in standard Base64 with
 * padding; its decoder skips whitespace.
 *
 * Built-in keys (ASCII):
 *   type 0: "MJSDK-CACHE-KEY0"  (caches and the resource plugin)
 *   type 1: "MJSDK-RTB-KEY-01"  (ad requests to the ad platform)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_LEN 4
#define NONCE_LEN 16
#define KEY_LEN 16
#define OVERHEAD (HEADER_LEN + NONCE_LEN)

static const unsigned char BUILTIN_KEYS[2][KEY_LEN] = {
    {'M', 'J', 'S', 'D', 'K', '-', 'C', 'A', 'C', 'H', 'E', '-', 'K', 'E', 'Y', '0'},
    {'M', 'J', 'S', 'D', 'K', '-', 'R', 'T', 'B', '-', 'K', 'E', 'Y', '-', '0', '1'},
};

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void throw_java(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static void rc4(const unsigned char *key, size_t key_len, unsigned char *data, size_t len) {
    unsigned char s[256];
    unsigned int i, j = 0;
    for (i = 0; i < 256; i++) {
        s[i] = (unsigned char) i;
    }
    for (i = 0; i < 256; i++) {
        unsigned char t;
        j = (j + s[i] + key[i % key_len]) & 0xff;
        t = s[i];
        s[i] = s[j];
        s[j] = t;
    }
    i = j = 0;
    for (size_t n = 0; n < len; n++) {
        unsigned char t;
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        t = s[i];
        s[i] = s[j];
        s[j] = t;
        data[n] ^= s[(s[i] + s[j]) & 0xff];
    }
}

static int valid_type(JNIEnv *env, jint type) {
    if (type != 0 && type != 1) {
        throw_java(env, "unknown crypt type");
        return 0;
    }
    return 1;
}

static void cipher(jint type, const unsigned char *nonce, unsigned char *data, size_t len) {
    unsigned char key[KEY_LEN + NONCE_LEN];
    memcpy(key, BUILTIN_KEYS[type], KEY_LEN);
    memcpy(key + KEY_LEN, nonce, NONCE_LEN);
    rc4(key, sizeof(key), data, len);
}

/* The nonce: the first byte[] argument when there is one, else random bytes. */
static int make_nonce(JNIEnv *env, jobjectArray args, unsigned char *nonce) {
    jobject arg = NULL;
    memset(nonce, 0, NONCE_LEN);
    if (args != NULL && (*env)->GetArrayLength(env, args) > 0) {
        arg = (*env)->GetObjectArrayElement(env, args, 0);
    }
    if (arg != NULL) {
        jsize n = (*env)->GetArrayLength(env, (jbyteArray) arg);
        if (n > 0) {
            (*env)->GetByteArrayRegion(env, (jbyteArray) arg, 0, n < NONCE_LEN ? n : NONCE_LEN, (jbyte *) nonce);
            return 1;
        }
    }
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got = f != NULL ? fread(nonce, 1, NONCE_LEN, f) : 0;
    if (f != NULL) {
        fclose(f);
    }
    if (got != NONCE_LEN) {
        throw_java(env, "no random source");
        return 0;
    }
    return 1;
}

/* Encrypts len bytes into a new block of len + OVERHEAD bytes; NULL with an exception on error. */
static unsigned char *encrypt_block(JNIEnv *env, const unsigned char *data, size_t len, jint type,
                                    jobjectArray args) {
    unsigned char *out;
    if (!valid_type(env, type)) {
        return NULL;
    }
    out = malloc(len + OVERHEAD);
    if (out == NULL) {
        throw_java(env, "out of memory");
        return NULL;
    }
    out[0] = 'M';
    out[1] = 'J';
    out[2] = (unsigned char) type;
    out[3] = 1;
    if (!make_nonce(env, args, out + HEADER_LEN)) {
        free(out);
        return NULL;
    }
    memcpy(out + OVERHEAD, data, len);
    cipher(type, out + HEADER_LEN, out + OVERHEAD, len);
    return out;
}

/* Decrypts a block in place; returns the plain data's offset, or -1 with an exception. */
static long decrypt_block(JNIEnv *env, unsigned char *block, size_t len, jint type) {
    if (!valid_type(env, type)) {
        return -1;
    }
    if (len < OVERHEAD || block[0] != 'M' || block[1] != 'J' || block[2] != (unsigned char) type || block[3] != 1) {
        throw_java(env, "not an encrypted block of this type");
        return -1;
    }
    cipher(type, block + HEADER_LEN, block + OVERHEAD, len - OVERHEAD);
    return OVERHEAD;
}

static jbyteArray to_java_bytes(JNIEnv *env, const unsigned char *data, size_t len) {
    jbyteArray result = (*env)->NewByteArray(env, (jsize) len);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) data);
    }
    return result;
}

static unsigned char *from_java_bytes(JNIEnv *env, jbyteArray array, size_t *len) {
    unsigned char *data;
    if (array == NULL) {
        throw_java(env, "data is null");
        return NULL;
    }
    *len = (size_t) (*env)->GetArrayLength(env, array);
    data = malloc(*len + 1);
    if (data == NULL) {
        throw_java(env, "out of memory");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, array, 0, (jsize) *len, (jbyte *) data);
    return data;
}

static jstring utf8_charset(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "UTF-8");
}

/* The text's UTF-8 bytes, through String.getBytes("UTF-8"). */
static jbyteArray string_bytes(JNIEnv *env, jstring text) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, text, get_bytes, utf8_charset(env));
}

static jstring new_string(JNIEnv *env, const unsigned char *data, size_t len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = to_java_bytes(env, data, len);
    if (bytes == NULL) {
        return NULL;
    }
    return (jstring) (*env)->NewObject(env, cls, init, bytes, utf8_charset(env));
}

static char *base64_encode(const unsigned char *data, size_t len) {
    char *out = malloc(((len + 2) / 3) * 4 + 1);
    size_t o = 0;
    if (out == NULL) {
        return NULL;
    }
    for (size_t i = 0; i < len; i += 3) {
        unsigned int v = (unsigned int) data[i] << 16;
        if (i + 1 < len) v |= (unsigned int) data[i + 1] << 8;
        if (i + 2 < len) v |= data[i + 2];
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = i + 1 < len ? B64[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? B64[v & 63] : '=';
    }
    out[o] = '\0';
    return out;
}

static int b64_value(char c) {
    const char *p = c != '\0' ? strchr(B64, c) : NULL;
    return p != NULL ? (int) (p - B64) : -1;
}

/* Decodes Base64, skipping whitespace; returns NULL for anything else that is not Base64. */
static unsigned char *base64_decode(const char *text, size_t *out_len) {
    size_t len = strlen(text);
    unsigned char *out = malloc(len / 4 * 3 + 3);
    unsigned int acc = 0;
    int bits = 0, padding = 0;
    size_t o = 0;
    if (out == NULL) {
        return NULL;
    }
    for (size_t i = 0; i < len; i++) {
        char c = text[i];
        int v;
        if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
            continue;
        }
        if (c == '=') {
            padding++;
            continue;
        }
        v = b64_value(c);
        if (v < 0 || padding > 0) {
            free(out);
            return NULL;
        }
        acc = (acc << 6) | (unsigned int) v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (unsigned char) ((acc >> bits) & 0xff);
        }
    }
    *out_len = o;
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_wellatra_mjsdk_utils_EncryptionUtil_encryptByteData(JNIEnv *env, jclass cls, jbyteArray data,
                                                            jint type, jobjectArray args) {
    size_t len;
    unsigned char *plain = from_java_bytes(env, data, &len);
    unsigned char *block;
    jbyteArray result;
    if (plain == NULL) {
        return NULL;
    }
    block = encrypt_block(env, plain, len, type, args);
    free(plain);
    if (block == NULL) {
        return NULL;
    }
    result = to_java_bytes(env, block, len + OVERHEAD);
    free(block);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_wellatra_mjsdk_utils_EncryptionUtil_decryptByteData(JNIEnv *env, jclass cls, jbyteArray data,
                                                            jint type, jobjectArray args) {
    size_t len;
    long offset;
    unsigned char *block = from_java_bytes(env, data, &len);
    jbyteArray result;
    if (block == NULL) {
        return NULL;
    }
    offset = decrypt_block(env, block, len, type);
    result = offset < 0 ? NULL : to_java_bytes(env, block + offset, len - (size_t) offset);
    free(block);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_wellatra_mjsdk_utils_EncryptionUtil_encryptData(JNIEnv *env, jclass cls, jstring text, jint type,
                                                        jobjectArray args) {
    jbyteArray bytes;
    size_t len;
    unsigned char *plain, *block;
    char *encoded;
    jstring result;
    if (text == NULL) {
        throw_java(env, "data is null");
        return NULL;
    }
    bytes = string_bytes(env, text);
    plain = bytes != NULL ? from_java_bytes(env, bytes, &len) : NULL;
    if (plain == NULL) {
        return NULL;
    }
    block = encrypt_block(env, plain, len, type, args);
    free(plain);
    if (block == NULL) {
        return NULL;
    }
    encoded = base64_encode(block, len + OVERHEAD);
    free(block);
    if (encoded == NULL) {
        throw_java(env, "out of memory");
        return NULL;
    }
    result = (*env)->NewStringUTF(env, encoded);
    free(encoded);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_wellatra_mjsdk_utils_EncryptionUtil_decryptData(JNIEnv *env, jclass cls, jstring text, jint type,
                                                        jobjectArray args) {
    const char *chars;
    unsigned char *block;
    size_t len;
    long offset;
    jstring result = NULL;
    if (text == NULL) {
        throw_java(env, "data is null");
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) {
        return NULL;
    }
    block = base64_decode(chars, &len);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    if (block == NULL) {
        throw_java(env, "not Base64");
        return NULL;
    }
    offset = decrypt_block(env, block, len, type);
    if (offset >= 0) {
        result = new_string(env, block + offset, len - (size_t) offset);
    }
    free(block);
    return result;
}
